// LocalLedge's local backend: parse-server on PostgreSQL, with the app's cloud code (cloud/main.js).
// The application id, client key and URL are the app's own settings (src/main/res/values/parse.xml).
// Env: DATABASE_URI, PARSE_MASTER_KEY, PARSE_FILES_ROOT (files, mails and pushes are kept under it).
const fs = require('fs');
const path = require('path');

const settingsXml = fs.readFileSync(path.join(__dirname, '..', 'src', 'main', 'res', 'values', 'parse.xml'), 'utf8');
const setting = (name) => new RegExp('name="' + name + '"[^>]*>([^<]*)<').exec(settingsXml)[1];
const serverURL = setting('parse_server_url').replace(/\/$/, '');
const { port, pathname } = new URL(serverURL);
const root = path.resolve(process.env.PARSE_FILES_ROOT || path.join(__dirname, 'run', 'data'));
fs.mkdirSync(root, { recursive: true });
// FileSystemAdapter and the logger write below the working directory
process.chdir(root);
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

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
  push: { adapter: require('./adapters/push')(path.join(root, 'pushes')) },
  emailAdapter: require('./adapters/mail')(path.join(root, 'mails')),
  allowClientClassCreation: true,
  // cloud code's queries go over HTTP: parse-server's direct routing reads Layer.params, which router 2.3 no longer sets
  directAccess: false,
  // New users are publicly readable, as Parse made them when the app was written (the app reads others' names)
  enforcePrivateUsers: false,
  silent: !process.env.PARSE_VERBOSE,
};

(async () => {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use(pathname, server.app);
  app.listen(port, '127.0.0.1', () => console.log('parse-server listening on ' + serverURL));
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
