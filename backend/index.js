// LocalLedge's local backend: parse-server on PostgreSQL, with the app's cloud code (cloud/main.js).
// The application id, client key and URL are the app's own settings (src/main/res/values/parse.xml).
// Stand-ins (stubs/server/): the push service, a mail server, Facebook's sign-in and Graph (routes under /facebook).
// Env: DATABASE_URI, PARSE_MASTER_KEY, PARSE_FILES_ROOT (files, mails and pushes are kept under it).
const fs = require('fs');
const path = require('path');

const settingsXml = fs.readFileSync(path.join(__dirname, '..', 'src', 'main', 'res', 'values', 'parse.xml'), 'utf8');
const setting = (name) => new RegExp('name="' + name + '"[^>]*>([^<]*)<').exec(settingsXml)[1];
const serverURL = setting('parse_server_url').replace(/\/$/, '');
const { hostname, port, pathname } = new URL(serverURL);
const root = path.resolve(process.env.PARSE_FILES_ROOT || path.join(__dirname, 'run', 'data'));
fs.mkdirSync(root, { recursive: true });
// FileSystemAdapter and the logger write below the working directory
process.chdir(root);
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const facebook = require('../stubs/server/facebook')(hostname, path.join(root, 'facebook'));

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/parse',
  appId: setting('parse_application_id'),
  clientKey: setting('parse_client_key'),
  masterKey: process.env.PARSE_MASTER_KEY || 'localledgeMasterKey',
  serverURL,
  publicServerURL: serverURL,
  appName: 'LocalLedge',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FileSystemAdapter({ filesSubDirectory: 'files' }),
  push: { adapter: require('../stubs/server/push')(path.join(root, 'pushes')) },
  emailAdapter: require('../stubs/server/mail')(path.join(root, 'mails')),
  // the app shows its error toast for an address no user has, so the reset request must fail for one
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  auth: { facebook: { module: facebook.auth } },
  allowClientClassCreation: true,
  // cloud code's queries go over HTTP: parse-server's direct routing reads Layer.params, which router 2.3 no longer sets
  directAccess: false,
  // New users are publicly readable, as Parse made them when the app was written (the app reads others' names)
  enforcePrivateUsers: false,
  silent: !process.env.PARSE_VERBOSE,
};

// Data the app reads but never writes: a Configuration row per key, made once if missing.
async function ensureConfiguration(key, value) {
  const headers = { 'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey,
    'Content-Type': 'application/json' };
  const url = serverURL + '/classes/Configuration';
  const found = await (await fetch(url + '?where=' + encodeURIComponent(JSON.stringify({ key })), { headers })).json();
  if (found.results && found.results.length) return;
  const body = JSON.stringify({ key, value, ACL: { '*': { read: true } } });
  const res = await fetch(url, { method: 'POST', headers, body });
  if (!res.ok) throw new Error('Configuration ' + key + ': ' + (await res.text()));
}

(async () => {
  const server = new ParseServer(config);
  // LoginActivity finds a user by email before login: parse-server always protects _User's email, so clear it here
  config.protectedFields._User['*'] = [];
  await server.start();
  const app = express();
  app.use(pathname, server.app);
  app.use('/facebook', facebook.router);
  await new Promise((resolve) => app.listen(port, '127.0.0.1', resolve));
  await ensureConfiguration('feedback_email', 'feedback@localledge.example');
  console.log('parse-server listening on ' + serverURL);
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
