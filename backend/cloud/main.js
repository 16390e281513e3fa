// LocalLedge's cloud code: the functions the app calls and the server behaviour it relies on.
const { iso1A2Code } = require('@rapideditor/country-coder');

// PingServer calls this only to test that the server can be reached.
Parse.Cloud.define('ping', () => 'pong');

// ISO 3166-1 alpha-2 code of the point (lat, lng), "" where no country holds it.
Parse.Cloud.define('getCountryCode', (req) => {
  const lat = Number(req.params.lat);
  const lng = Number(req.params.lng);
  return iso1A2Code([lng, lat]) || '';
});
require('./chat');
require('./ledges');
require('./notify');
require('./requests');
require('./search');
