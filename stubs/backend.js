// Stand-in for the app's backend (ApiInterface at base_url) and for vivo's marketing upload API,
// which can't be had on this machine. Node's own http module, no npm packages; seeded from
// data.json beside it, everything the app sends is kept in memory. Serves on localhost:8080.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const host = 'http://localhost:8080';
const users = new Map();      // phone -> {id, password, loggedIn}
const codes = new Map();      // phone -> code sent
const activations = [];       // {appId, imei}
const feedback = data.feedback.slice();
const pv = new Map();         // product id -> views
const uv = new Map();         // product id -> Set of user ids
let nextUserId = 1;

const ok = (value) => ({code: 200, msg: 'ok', value});
const fail = (code, msg) => ({code, msg, value: null});

function products(appId) {
  return (data.products[appId] || []).map((p) =>
    Object.assign({}, p, {url: `${host}/product/${p.id}`, productImgUrl: `${host}/placeholder.png`}));
}

function login(phone, check) {
  let user = users.get(phone);
  if (!user) {
    user = {id: 0, password: null, loggedIn: false};
    if (!check.register(user)) return fail(401, 'login failed');
    user.id = nextUserId++;
    users.set(phone, user);
  } else if (!check.known(user)) {
    return fail(401, 'login failed');
  }
  const first = !user.loggedIn;
  user.loggedIn = true;
  return ok((first ? 'new' : '') + user.id);
}

const routes = {
  'GET /api/app/info': (q) => data.apps[q.get('appId')] ? ok(data.apps[q.get('appId')]) : fail(404, 'no such app'),
  'GET /api/vivo': (q) => data.vivo[q.get('appid')] ? ok(data.vivo[q.get('appid')]) : fail(404, 'no such app'),
  'GET /api/activation/add': (q) => {
    activations.push({appId: q.get('appId'), imei: q.get('imei')});
    console.log(`activation: app ${q.get('appId')} device ${q.get('imei')}`);
    return ok('ok');
  },
  'POST /api/login/captcha': (q) => {
    const code = String(crypto.randomInt(100000, 1000000));
    codes.set(q.get('phone'), code);
    console.log(`SMS to ${q.get('phone')} (${q.get('appName')}): code ${code}`);
    return ok('ok');
  },
  'POST /api/login/code': (q, body) => {
    const valid = body.code && codes.get(body.phone) === body.code;
    const result = login(body.phone, {register: () => valid, known: () => valid});
    if (valid) codes.delete(body.phone);
    return result;
  },
  'POST /api/login/pass': (q, body) => login(body.phone, {
    register: (user) => { user.password = body.password; return !!body.password; },
    known: (user) => user.password !== null && user.password === body.password,
  }),
  'POST /api/feedback/add': (q, body) => {
    feedback.push({id: feedback.length + 1, feedback: body.feedback, phone: body.phone, appName: body.appName, answer: null});
    return ok('ok');
  },
  'GET /api/feedback/byPhone': (q) => ok(feedback.filter((f) => f.phone === q.get('phone'))),
  'GET /api/home': (q) => ok(products(q.get('appId'))),
  'GET /api/home/addPv': (q) => {
    const id = q.get('pid');
    pv.set(id, (pv.get(id) || 0) + 1);
    console.log(`product ${id}: ${pv.get(id)} views`);
    return ok('ok');
  },
  'GET /api/home/addUv': (q) => {
    const id = q.get('pid');
    if (!uv.has(id)) uv.set(id, new Set());
    uv.get(id).add(q.get('userId'));
    console.log(`product ${id}: ${uv.get(id).size} users`);
    return ok('ok');
  },
  // vivo's upload API
  'POST /openapi/v1/advertiser/behavior/upload': (q, body) => {
    for (const e of body.dataList || []) {
      console.log(`vivo ${e.cvType}: ${e.userIdType} ${e.userId} (advertiser ${q.get('advertiser_id')}, src ${body.srcId})`);
    }
    return {code: 0, message: 'success'};
  },
};

function page(res, title) {
  res.writeHead(200, {'Content-Type': 'text/html; charset=utf-8'});
  res.end(`<!DOCTYPE html><html><head><meta charset="utf-8"><title>${title}</title></head><body><h1>${title}</h1></body></html>`);
}

http.createServer((req, res) => {
  const url = new URL(req.url, host);
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const match = url.pathname.match(/^\/(page|product)\/(\w+)$/);
    if (req.method === 'GET' && url.pathname === '/placeholder.png') {
      res.writeHead(200, {'Content-Type': 'image/png'});
      return res.end(fs.readFileSync(path.join(__dirname, 'placeholder.png')));
    }
    if (req.method === 'GET' && match && match[1] === 'page' && data.pages[match[2]]) return page(res, data.pages[match[2]]);
    const product = match && match[1] === 'product' && Object.values(data.products).flat().find((p) => String(p.id) === match[2]);
    if (req.method === 'GET' && product) return page(res, product.name);
    const route = routes[`${req.method} ${url.pathname}`];
    let answer;
    try {
      answer = route ? route(url.searchParams, raw ? JSON.parse(raw) : {}) : fail(404, 'not found');
    } catch (e) {
      answer = fail(400, String(e.message));
    }
    res.writeHead(200, {'Content-Type': 'application/json; charset=utf-8'});
    res.end(JSON.stringify(answer));
  });
}).listen(8080, 'localhost', () => console.log(`backend stand-in on ${host}`));
