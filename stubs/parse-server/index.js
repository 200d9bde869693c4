// The back end for Flite on this machine: the real open-source Parse Server (npm parse-server) on the
// local PostgreSQL, with the mail stand-in (mail.js) in place of a mail service. start.sh runs it.
const path = require('path');
const { ParseServer } = require('parse-server');

const env = process.env;
const url = 'http://127.0.0.1:1337/parse';

ParseServer.startApp({
  appId: env.FLITE_APP_ID,
  clientKey: env.FLITE_CLIENT_KEY,
  masterKey: env.FLITE_MASTER_KEY,
  databaseURI: env.FLITE_DATABASE_URI,
  serverURL: url,
  publicServerURL: url,
  appName: 'Flite',
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  verifyUserEmails: true,
  emailAdapter: { module: path.join(__dirname, 'mail.js'), options: { file: env.FLITE_MAIL_FILE } },
  silent: true,
});
