// Stand-in for the platform's back end and IM gateway, used for tests and local runs.
'use strict';
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const busboy = require('busboy');
const attachGateway = require('./im');

const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT || 80);
// TLS (https, wss) on TLS_PORT when TLS_KEY and TLS_CERT name a key and certificate in PEM files
const TLS_PORT = Number(process.env.TLS_PORT || 443);
const DATA = path.join(__dirname, 'data');
const API = 'http://api.example/';
const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.gif': 'image/gif',
  '.apk': 'application/vnd.android.package-archive', '.amr': 'audio/amr', '.json': 'application/json' };

const devices = new Map();  // devId -> seckey
const tickets = new Map();  // ticket -> {mobile, code}
const users = new Map();    // mobile -> user
const store = { tokens: new Map(), usersById: new Map() };
const files = new Map();    // uploaded image name -> {type, body}
const voices = new Map();   // voice relative path -> body

function log(line) {
  console.log(new Date().toISOString() + ' ' + line);
}

function json(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length });
  res.end(body);
}

function fail(res, status, errorCode, reason) {
  json(res, status, { errorCode: errorCode, reason: reason });
}

function sendBytes(res, name, body) {
  res.writeHead(200, { 'Content-Type': TYPES[path.extname(name).toLowerCase()] || 'application/octet-stream',
    'Content-Length': body.length });
  res.end(body);
}

function readData(name) {
  return JSON.parse(fs.readFileSync(path.join(DATA, name), 'utf8'));
}

function random(n) {
  return crypto.randomBytes(n).toString('hex');
}

function aesDecrypt(key, text) {
  try {
    const d = crypto.createDecipheriv('aes-128-ecb', Buffer.from(key, 'utf8'), null);
    return Buffer.concat([d.update(Buffer.from(text || '', 'base64')), d.final()]).toString('utf8');
  } catch (e) {
    return '';
  }
}

function readBody(req, done) {
  const chunks = [];
  req.on('data', function (c) { chunks.push(c); });
  req.on('end', function () { done(Buffer.concat(chunks).toString('utf8')); });
}

// Calls done(file) with {name, body} of the first file in the given multipart field, or null.
function readUpload(req, field, done) {
  let file = null;
  let bb;
  try {
    bb = busboy({ headers: req.headers });
  } catch (e) {
    return done(null);
  }
  bb.on('file', function (name, stream, info) {
    const chunks = [];
    stream.on('data', function (c) { chunks.push(c); });
    stream.on('end', function () {
      if (name === field && !file) file = { name: info.filename || '', body: Buffer.concat(chunks) };
    });
  });
  bb.on('close', function () { done(file); });
  bb.on('error', function () { done(null); });
  req.pipe(bb);
}

function newestSplash() {
  return fs.readdirSync(DATA).filter(function (n) { return /^splash.*\.(png|jpe?g)$/i.test(n); })
    .map(function (n) { return { n: n, t: fs.statSync(path.join(DATA, n)).mtimeMs }; })
    .sort(function (a, b) { return b.t - a.t || (a.n < b.n ? -1 : 1); })[0];
}

function signin(res, q) {
  const t = tickets.get(q.get('ticket'));
  if (!t || t.mobile !== q.get('mobile') || t.code !== q.get('code')) return fail(res, 400, 'NSIO401', '验证码错误');
  tickets.delete(q.get('ticket'));
  let user = users.get(t.mobile);
  if (!user) {
    const tail = t.mobile.slice(-4);
    user = { _id: random(12), realname: '用户' + tail, nickname: 'nonghe' + tail, headImageUrl: API + 'files/head.png' };
    users.set(t.mobile, user);
    store.usersById.set(user._id, user);
  }
  const token = random(16);
  store.tokens.set(token, user);
  json(res, 200, { ssoToken: token, user: { _id: user._id, realname: user.realname, nickname: user.nickname,
    headImageUrl: user.headImageUrl } });
}

function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const q = url.searchParams;
  const route = req.method + ' ' + url.pathname;
  if (route === 'GET /sso/registry') {
    if (!q.get('devId')) return fail(res, 400, 'NSIO400', '缺少参数');
    const seckey = crypto.randomBytes(12).toString('base64').replace(/[+/]/g, 'x');
    devices.set(q.get('devId'), seckey);
    return json(res, 200, { result: 'OK', seckey: seckey, timestamp: Date.now() });
  }
  if (route === 'GET /sso/verifycode') {
    const devId = q.get('devId') || '';
    const seckey = devices.get(devId);
    if (!seckey) return fail(res, 400, 'NSIO911', '设备未注册');
    const signature = (q.get('signature') || '').replace(/ /g, '+');
    const plain = devId + (q.get('nonce') || '') + (q.get('timestamp') || '');
    if (aesDecrypt(seckey, signature) !== plain) return fail(res, 400, 'NSIO403', '签名错误');
    if (!q.get('mobile')) return fail(res, 400, 'NSIO400', '缺少参数');
    const ticket = random(16);
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    tickets.set(ticket, { mobile: q.get('mobile'), code: code });
    console.log('SMS ' + q.get('mobile') + ' ' + code);
    return json(res, 200, { tickit: ticket });
  }
  if (route === 'POST /sso/signin') {
    return readBody(req, function (body) { signin(res, new URLSearchParams(body)); });
  }
  if (route === 'GET /app/webversion') return json(res, 200, readData('webversion.json'));
  if (route === 'GET /app/android/version') return json(res, 200, readData('android-version.json'));
  if (route === 'GET /app/splash') {
    const splash = newestSplash();
    if (!splash) return fail(res, 404, 'NSIO404', '没有启动图');
    return json(res, 200, { name: splash.n, url: API + 'files/' + splash.n });
  }
  if (route === 'POST /files/upload') {
    if (!store.tokens.has(req.headers.ssotoken)) return fail(res, 401, 'NSIO401', '未登录');
    return readUpload(req, 'file', function (file) {
      if (!file) return fail(res, 400, 'NSIO400', '缺少文件');
      const name = random(8) + (path.extname(file.name) || '.jpg');
      files.set(name, { body: file.body });
      json(res, 200, { url: API + 'files/' + name });
    });
  }
  if (route === 'POST /audio/multipleparts') {
    if (!store.tokens.has((req.headers.cookie || '').trim())) return fail(res, 401, 'NSIO401', '未登录');
    return readUpload(req, 'uploadfile', function (file) {
      if (!file) return fail(res, 400, 'NSIO400', '缺少文件');
      const category = String(req.headers['x-nonghe-audio-category'] || 'im').replace(/[^\w-]/g, '') || 'im';
      const rel = category + '/' + random(8) + (path.extname(file.name) || '.amr');
      voices.set(rel, file.body);
      json(res, 200, { url: rel });
    });
  }
  if (req.method === 'GET' && url.pathname.indexOf('/audio/') === 0) {
    const voice = voices.get(decodeURIComponent(url.pathname.substring('/audio/'.length)));
    return voice ? sendBytes(res, url.pathname, voice) : fail(res, 404, 'NSIO404', '文件不存在');
  }
  if (req.method === 'GET' && url.pathname.indexOf('/files/') === 0) {
    const name = path.basename(decodeURIComponent(url.pathname.substring('/files/'.length)));
    const uploaded = files.get(name);
    if (uploaded) return sendBytes(res, name, uploaded.body);
    const file = path.join(DATA, name);
    if (name && fs.existsSync(file) && fs.statSync(file).isFile()) return sendBytes(res, name, fs.readFileSync(file));
    return fail(res, 404, 'NSIO404', '文件不存在');
  }
  fail(res, 404, 'NSIO404', 'Not Found');
}

function serve(req, res) {
  res.on('finish', function () {
    log(req.method + ' ' + (req.socket.encrypted ? 'https://' : '') + (req.headers.host || '-') + req.url + ' ' + res.statusCode);
  });
  try {
    handle(req, res);
  } catch (e) {
    log('error ' + e.message);
    if (!res.headersSent) fail(res, 500, 'NSIO500', e.message);
  }
}
const server = http.createServer(serve);
const tls = process.env.TLS_KEY && process.env.TLS_CERT ? https.createServer({
  key: fs.readFileSync(process.env.TLS_KEY), cert: fs.readFileSync(process.env.TLS_CERT) }, serve) : null;
const engine = attachGateway(tls ? [server, tls] : [server], store, log);

function stop() {
  log('stopping');
  engine.close();
  server.close();
  if (tls) tls.close();
  process.exit(0);
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
server.listen(PORT, HOST, function () {
  log('listening on ' + HOST + ':' + PORT);
});
if (tls) {
  tls.listen(TLS_PORT, HOST, function () {
    log('listening with TLS on ' + HOST + ':' + TLS_PORT);
  });
}
