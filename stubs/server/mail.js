// Stand-in for a mail server: each mail parse-server sends is written as a JSON file where a run can read it.
const fs = require('fs');
const path = require('path');

module.exports = (dir) => {
  fs.mkdirSync(dir, { recursive: true });
  let count = 0;
  return {
    sendMail(mail) {
      const file = path.join(dir, Date.now() + '-' + (++count) + '.json');
      // written beside the folder, then moved in: a reader never sees half a file
      const partial = path.join(path.dirname(dir), '.' + path.basename(dir) + '-' + path.basename(file));
      fs.writeFileSync(partial, JSON.stringify({ to: mail.to, subject: mail.subject, text: mail.text }, null, 2));
      fs.renameSync(partial, file);
      return Promise.resolve();
    },
  };
};
