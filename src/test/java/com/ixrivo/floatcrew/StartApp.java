package com.ixrivo.floatcrew;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start in its host, Robolectric: run with mvn test -Dtest=StartApp. It does only what a
 * device does before the app's code runs, then starts MainActivity from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** The host's part: an installed WebView package and the manifest's content providers. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() throws Exception {
        Bridge bridge = launch(launcher()).get().getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("WebView loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Bridge plugins " + ((Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
