// Stand-in for the platform's IM gateway (engine.io, EIO 3), used for tests and local runs.
'use strict';
const eio = require('engine.io');
const crypto = require('crypto');

const USERSPACE = 'nonghe::im:mw::userspace::';
const TOPIC_RPC = 'nonghe::im:mw::systemspace::rpc';

// store: {tokens: Map token -> user, usersById: Map _id -> user}; users get imVersion on their first IM login.
module.exports = function attachGateway(servers, store, log) {
  const options = { path: '/im.longconn/gateway', allowEIO3: true };
  const engine = new eio.Server(options);
  servers.forEach(function (server) {
    engine.attach(server, options);
  });
  const online = new Map();  // _id -> socket
  const pending = new Map(); // _id -> Map msgId -> {frame, sock}: kept until the receiver's ACK

  function send(sock, frame) {
    sock.send(JSON.stringify(frame));
  }

  function login(sock, p) {
    const user = store.tokens.get(p.password);
    if (!user || p.username !== USERSPACE + user._id) return send(sock, { msgType: 2, returnCode: 4 });
    const old = online.get(user._id);
    if (old && old !== sock) {
      if (Number(p.cleanSession) !== 1) return send(sock, { msgType: 2, returnCode: 6 });
      old.userId = null;
      old.close();
      log('IM ' + user._id + ' taken over, older connection closed');
    }
    if (sock.userId && sock.userId !== user._id && online.get(sock.userId) === sock) online.delete(sock.userId);
    sock.userId = user._id;
    user.imVersion = p.version || user.imVersion || '1.0.0';
    online.set(user._id, sock);
    send(sock, { msgType: 2, returnCode: 0 });
    log('IM login ' + user._id + ' clientId=' + p.clientId + (sock.request.socket.encrypted ? ' over TLS' : ''));
    const queue = pending.get(user._id);
    if (queue) {
      queue.forEach(function (entry) {
        if (entry.sock !== sock) {
          entry.sock = sock;
          send(sock, entry.frame);
        }
      });
    }
  }

  function rpc(sock, msg, now) {
    let content = msg.payload.content;
    if (typeof content === 'string') content = JSON.parse(content);
    const m = content && content.method === 'GET' && /^\/users\/profile\/([^/]+)$/.exec(content.path || '');
    const user = m && store.usersById.get(m[1]);
    const output = user ? {
      _id: user._id, realname: user.realname, nickname: user.nickname,
      headimgurl: user.headImageUrl, isIMSupported: !!user.imVersion
    } : null;
    const msgId = crypto.randomUUID();
    send(sock, {
      msgType: 3, topic: USERSPACE + sock.userId, msgId: msgId, QoS: 1,
      payload: {
        version: '1.0.0', from: TOPIC_RPC, to: USERSPACE + sock.userId, contentType: 'nonghe:im:rpc',
        createdTime: now, msgId: msgId,
        content: {
          interactionType: 'INTERACTION_RESPONSE', correlationId: content && content.correlationId,
          statusCode: user ? 200 : 404, output: output
        }
      }
    });
  }

  function publish(sock, msg) {
    const now = new Date().toISOString();
    const topic = String(msg.topic || '');
    if (topic === TOPIC_RPC) {
      rpc(sock, msg, now);
    } else if (topic.indexOf(USERSPACE) === 0) {
      const to = topic.substring(USERSPACE.length);
      const payload = Object.assign({}, msg.payload, { from: USERSPACE + sock.userId, createdTime: now });
      const frame = { msgType: 3, topic: topic, msgId: msg.msgId, QoS: 1, payload: payload };
      const target = online.get(to) || null;
      if (!pending.has(to)) pending.set(to, new Map());
      pending.get(to).set(msg.msgId, { frame: frame, sock: target });
      if (target) send(target, frame);
      log('IM ' + sock.userId + ' -> ' + to + ' ' + payload.contentType + ' ' + msg.msgId + (target ? '' : ' (kept, offline)'));
    } else {
      return log('IM unknown topic ' + topic);
    }
    send(sock, { msgType: 4, msgId: msg.msgId, timestamp: now });
  }

  engine.on('connection', function (sock) {
    log('IM connection ' + sock.id + ' EIO=' + sock.protocol);
    sock.on('message', function (data) {
      let msg;
      try {
        msg = JSON.parse(String(data));
      } catch (e) {
        return log('IM bad frame ' + String(data).substring(0, 80));
      }
      try {
        if (msg.msgType === 1) return login(sock, msg.payload || {});
        if (!sock.userId) return log('IM frame before login, dropped: msgType ' + msg.msgType);
        if (msg.msgType === 3) return publish(sock, msg);
        if (msg.msgType === 4) {
          const queue = pending.get(sock.userId);
          if (queue) queue.delete(msg.msgId);
        }
      } catch (e) {
        log('IM error ' + e.message);
      }
    });
    sock.on('close', function (reason) {
      if (sock.userId && online.get(sock.userId) === sock) online.delete(sock.userId);
      log('IM close ' + sock.id + ' ' + (sock.userId || '-') + ' ' + reason);
    });
  });
  return engine;
};
