/*
 * JUnit rule that starts a Node stub server for each test, on the port of BuildConfig.SERVER_URL
 * and with its data in a new temp folder. Tests write that server's JSON files and read them back
 * directly. The process's output is read line by line: before waits for the first line, so tests
 * begin only once the server listens, and later lines form the request log. stop can be called
 * early to make the site unreachable.
 */
package com.ixrivo.floatcrew;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/** Runs stubs/site.js on SERVER_URL's port with a fresh data folder, and reads its request log. */
final class Site extends ExternalResource {
    /**
     * The track endpoint that tests pass to TrackStore and Uploader; its path is what the log
     * lines show.
     */
    static final String API = BuildConfig.SERVER_URL + "api/track.php";

    File dir;
    private Process process;
    private BufferedReader out;
    private final List<String> log = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        dir = Files.createTempDirectory("site").toFile();
        process = new ProcessBuilder("node", "stubs/site.js",
            String.valueOf(new URL(BuildConfig.SERVER_URL).getPort()), dir.getPath())
            .redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        out.readLine(); // "listening on PORT"
    }

    @Override
    protected void after() {
        stop();
    }

    void stop() {
        process.destroy();
        // Waiting for exit means the port is closed before the next test's server starts; an
        // interrupt is ignored.
        try { process.waitFor(); } catch (InterruptedException ignored) {}
    }

    void write(String name, String json) throws Exception {
        Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        File f = new File(dir, name);
        // Null when the site hasn't written the file.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The requests logged so far: the site logs each one before it answers. */
    List<String> requests() throws Exception {
        while (out.ready()) log.add(out.readLine());
        // Only lines already available without blocking are appended; earlier lines stay in log
        // across calls.
        return log;
    }
}
