// Stand-in for the device push service: parse-server hands each push here and it is kept as a JSON
// file (the push's data and the installations it was sent to), so a run can hand it to the app's receiver.
const fs = require('fs');
const path = require('path');

module.exports = (dir) => {
  fs.mkdirSync(dir, { recursive: true });
  let count = 0;
  return {
    getValidPushTypes: () => ['android', 'ios'],
    send(body, installations) {
      const file = path.join(dir, Date.now() + '-' + (++count) + '.json');
      const sent = installations.map((i) => ({ objectId: i.objectId, user: i.user && i.user.objectId, deviceType: i.deviceType }));
      // written beside the folder, then moved in: a reader never sees half a file
      const partial = path.join(path.dirname(dir), '.' + path.basename(dir) + '-' + path.basename(file));
      fs.writeFileSync(partial, JSON.stringify({ data: body.data, installations: sent }, null, 2));
      fs.renameSync(partial, file);
      return Promise.resolve(installations.map((i) => ({ device: { deviceToken: i.deviceToken, deviceType: i.deviceType }, transmitted: true })));
    },
  };
};
