// Stand-in for the app's server bundle: a plain Node server, with no packages, for the routes that
// the app calls. It serves the launcher feed computed from library.json and from the playback
// records that the app's TrackingJournal writes, the art that the feed names, and plain pages that
// list the library and play an item through the app's CillTVNative bridge.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const host = process.env.HOST;
const port = Number(process.env.PORT);
const origin = process.env.ORIGIN;
const data = process.env.CILLTV_DATA;
const library = JSON.parse(fs.readFileSync(path.join(__dirname, 'library.json'), 'utf8'));
const items = library.items;

function art(item, kind) {
  return `${origin}/art/${item.art}-${kind}.png`;
}

function pathOf(item) {
  return `/title/${item.id}`;
}

// The newest record of each playback session, then the newest session of each item.
function progressByUrl() {
  const dir = path.join(data, 'native-progress');
  const sessions = new Map();
  let names = [];
  try { names = fs.readdirSync(dir).filter((name) => name.endsWith('.json')); } catch { return new Map(); }
  for (const name of names) {
    let record;
    try { record = JSON.parse(fs.readFileSync(path.join(dir, name), 'utf8')); } catch { continue; }
    const known = sessions.get(record.session);
    if (!known || record.sequence > known.sequence) sessions.set(record.session, record);
  }
  const byUrl = new Map();
  for (const record of sessions.values()) {
    const known = byUrl.get(record.url);
    if (!known || record.generation > known.generation) byUrl.set(record.url, record);
  }
  return byUrl;
}

function card(item, progress) {
  return { title: item.title, subtitle: item.meta, image: art(item, 'card'), progress, path: pathOf(item) };
}

function launcher() {
  const records = progressByUrl();
  const watching = [];
  const upNext = [];
  for (const item of items) {
    const record = records.get(item.url);
    const progress = record ? record.position / record.duration : null;
    if (progress === null) continue;
    if (progress < 0.95) watching.push({ item, progress, generation: record.generation });
    else if (item.next) upNext.push(items.find((other) => other.id === item.next));
  }
  watching.sort((a, b) => b.generation - a.generation);
  for (const item of items) {
    if (!records.has(item.url) && !upNext.includes(item) && !item.featured) upNext.push(item);
  }
  return {
    profile: library.profile,
    hero: items.filter((item) => item.featured).map((item) => ({
      title: item.title,
      meta: item.meta,
      overview: item.overview,
      backdrop: art(item, 'backdrop'),
      logo: art(item, 'logo'),
      path: pathOf(item),
    })),
    continueWatching: watching.map(({ item, progress }) => card(item, progress)),
    upNext: upNext.map((item) => card(item, null)),
  };
}

function escape(text) {
  return String(text).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
}

function page(title, body) {
  return `<!doctype html><html><head><meta charset="utf-8"><title>${escape(title)}</title>
<style>body{background:#0a0f1e;color:#fff;font-family:sans-serif;margin:48px}a{color:#8cc4ff}
button{font-size:20px;padding:10px 24px;border-radius:22px;border:0}</style></head>
<body>${body}</body></html>`;
}

function listPage() {
  const rows = items.map((item) =>
    `<li><a href="${pathOf(item)}">${escape(item.title)}</a> · ${escape(item.meta)}</li>`).join('');
  return page('CillTV', `<h1>CillTV</h1><ul>${rows}</ul>`);
}

function titlePage(item) {
  const record = progressByUrl().get(item.url);
  const next = items.find((other) => other.id === item.next);
  const request = {
    url: item.url,
    title: item.title,
    subtitle: item.meta,
    start: record ? record.position : 0,
    hasNext: Boolean(next),
  };
  return page(item.title, `<h1>${escape(item.title)}</h1><p>${escape(item.meta)}</p>
<p>${escape(item.overview)}</p><button id="play" autofocus>Play</button> <a href="/">Library</a>
<p id="status"></p>
<script>
var request = ${JSON.stringify(request)};
var status = document.getElementById('status');
window.cilltvNative = {
  progress: function (position, duration, event) {
    status.textContent = event + ' at ' + Math.round(position) + ' of ' + Math.round(duration) + ' s';
  },
  done: function (result) {
    if (result.error) status.textContent = result.error;
    else if (result.next && ${JSON.stringify(next ? pathOf(next) : null)}) location.href = ${JSON.stringify(next ? pathOf(next) : '/')};
  },
};
document.getElementById('play').onclick = function () { CillTVNative.play(JSON.stringify(request)); };
</script>`);
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Cache-Control': 'no-store' });
  res.end(body);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, origin);
  if (req.method !== 'GET') return send(res, 405, 'text/plain', 'Method not allowed');
  if (url.pathname === '/api/launcher') return send(res, 200, 'application/json', JSON.stringify(launcher()));
  if (url.pathname === '/') return send(res, 200, 'text/html; charset=utf-8', listPage());
  const title = url.pathname.match(/^\/title\/([\w-]+)$/);
  const item = title && items.find((candidate) => candidate.id === title[1]);
  if (item) return send(res, 200, 'text/html; charset=utf-8', titlePage(item));
  const image = url.pathname.match(/^\/art\/([\w-]+\.png)$/);
  if (image) {
    return fs.readFile(path.join(__dirname, 'art', image[1]), (error, bytes) =>
      error ? send(res, 404, 'text/plain', 'Not found') : send(res, 200, 'image/png', bytes));
  }
  send(res, 404, 'text/plain', 'Not found');
});

server.listen(port, host, () => console.log(`CillTV server on ${origin}`));
