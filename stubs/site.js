// Stand-in for the crew's website (SERVER_URL), which can't be had here: only what the app calls.
//   GET /notifications.php?format=json  the notification feed; a visitor without a Cookie header
//       is sent to the login page, a logged-in one gets {"items": [...]} from
//       DATA_DIR/notifications.json (an array of {id, title, body, href, read}), read anew each time.
//   POST {"token", "points"} to any other path  the tracking API: DATA_DIR/tracks.json maps each
//       known token to whether its track is open; an unknown token gets 404, a known one has its
//       points appended to DATA_DIR/points-<token>.json and gets {"ok": true, "open": <open>}.
// Each request is logged on stdout. Start: node stubs/site.js PORT DATA_DIR
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const [port, dir] = process.argv.slice(2);

function read(name, fallback) {
  try {
    return JSON.parse(fs.readFileSync(path.join(dir, name), 'utf8'));
  } catch (e) {
    return fallback;
  }
}

function send(res, status, body, headers) {
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method === 'GET' && url.pathname === '/notifications.php') {
    console.log('GET', url.pathname, req.headers.cookie ? 'cookie' : 'no-cookie');
    if (!req.headers.cookie) return send(res, 302, {}, { Location: '/login.php' });
    return send(res, 200, { items: read('notifications.json', []) });
  }
  if (req.method !== 'POST') {
    console.log(req.method, url.pathname);
    return send(res, 404, {});
  }
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const { token, points } = JSON.parse(body);
    const tracks = read('tracks.json', {});
    console.log('POST', url.pathname, token, points.length);
    if (!Object.hasOwn(tracks, token)) return send(res, 404, { ok: false });
    const file = 'points-' + token + '.json';
    fs.writeFileSync(path.join(dir, file), JSON.stringify(read(file, []).concat(points)));
    send(res, 200, { ok: true, open: tracks[token] });
  });
}).listen(Number(port), '127.0.0.1', () => console.log('listening on', port));
