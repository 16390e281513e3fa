// Stand-in for Facebook's sign-in service and Graph API, which this machine cannot reach.
// - POST /facebook/login {name, gender, email}: Facebook's login of that person answers with a new user id
//   and an access token ({id}: a new token for that user). GET /facebook/graph: the Graph stand-in's URL and
//   certificate (self-signed, made here with openssl), for a run to point the SDK's Graph domain at it.
// - Graph stand-in (HTTPS, as the SDK calls it): GET /<version>/me answers the asked fields of the token's
//   profile; the SDK's app-event and app-settings calls get a plain answer.
// - auth: parse-server's facebook provider, accepting only a token minted here for that user id.
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const express = require('express');
const fs = require('fs');
const https = require('https');
const net = require('net');
const path = require('path');
const Parse = require('parse/node').Parse;

module.exports = (host, dir) => {
  const profiles = new Map(); // user id -> { id, name, gender, email }
  const tokens = new Map(); // access token -> its user's profile
  fs.mkdirSync(dir, { recursive: true });
  const keyFile = path.join(dir, 'key.pem');
  const certFile = path.join(dir, 'cert.pem');
  execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', keyFile,
    '-out', certFile, '-subj', '/CN=' + host, '-addext', 'subjectAltName=' + (net.isIP(host) ? 'IP:' : 'DNS:') + host],
  { stdio: 'ignore' });
  const certificate = fs.readFileSync(certFile, 'utf8');

  const graph = express();
  graph.get('/:version/me', (req, res) => {
    const profile = tokens.get(req.query.access_token);
    if (!profile) {
      return res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
    }
    const fields = String(req.query.fields || 'id,name').split(',').concat('id');
    const me = {};
    fields.filter((f) => profile[f] !== undefined).forEach((f) => { me[f] = profile[f]; });
    res.json(me);
  });
  // app events and app settings (AppEventsLogger): taken and answered, nothing kept
  graph.post('/:version/:app/activities', (req, res) => res.json({ success: true }));
  graph.get('/:version/:app', (req, res) => res.json({ id: req.params.app }));
  const server = https.createServer({ key: fs.readFileSync(keyFile), cert: certificate }, graph).listen(0, host);

  const router = express.Router();
  router.post('/login', express.json(), (req, res) => {
    const { id, name, gender, email } = req.body || {};
    let profile = profiles.get(id);
    if (!profile) {
      profile = { id: String(crypto.randomInt(1e14, 2e14)), name, gender, email };
      profiles.set(profile.id, profile);
    }
    const token = 'EAA' + crypto.randomBytes(24).toString('hex');
    tokens.set(token, profile);
    res.json({ id: profile.id, access_token: token });
  });
  router.get('/graph', (req, res) => res.json({ url: 'https://' + host + ':' + server.address().port, certificate }));

  const auth = {
    validateAuthData(authData) {
      const profile = tokens.get(authData.access_token);
      if (!profile || profile.id !== authData.id) {
        throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
      }
    },
    validateAppId() {}, // one app: the stand-in's
  };
  return { router, auth };
};
