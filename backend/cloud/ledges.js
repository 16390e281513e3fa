// Ledges: the owner's own subscriber row, invite tokens, bans, one subscriber row per user and
// ledge, and the rows a deleted ledge leaves behind.
const crypto = require('crypto');
const { ownersMayWrite, syncOwnersRole, isOwner, pairQuery, subscribeRow } = require('./requests');
const { subscriberChanged } = require('./notify');

const master = { useMasterKey: true };

// On PostgreSQL a query on a key that a class lacks fails (a class not made yet answers none), so
// the keys queried here are added once to the classes that exist.
const fields = {
  Ledge: { extraOwners: ['Relation', '_User'] },
  LedgeSubscriber: { userRelate: ['Pointer', '_User'], ledgeRelate: ['Pointer', 'Ledge'], status: ['Number'] },
  LedgeSubscriberRequest: { userRequest: ['Pointer', '_User'], ledgeRelate: ['Pointer', 'Ledge'], status: ['Number'] },
  Chat: { ledgeId: ['Pointer', 'Ledge'] },
  LedgeJoining: { userRelate: ['Pointer', '_User'], ledgeRelate: ['Pointer', 'Ledge'] },
  Notification: { ledgeId: ['Pointer', 'Ledge'] },
  LedgeAccessCode: { ledge: ['Pointer', 'Ledge'], token: ['String'] },
};
const ensured = new Set();
function ensureSchema() {
  return Promise.all(Object.keys(fields).filter((c) => !ensured.has(c)).map(async (className) => {
    const schema = new Parse.Schema(className);
    const known = await schema.get().then((s) => s.fields, () => null);
    if (!known) return;
    let added = false;
    for (const [name, [type, target]] of Object.entries(fields[className])) {
      if (known[name]) continue;
      schema.addField(name, type, target ? { targetClass: target } : {});
      added = true;
    }
    if (!added || (await schema.update().then(() => true, (e) => console.error(className, e.message)))) {
      ensured.add(className);
    }
  }));
}

// One by one: parse-server's batch route fails with the installed router 2.3, as directAccess does.
function destroyEach(objects) {
  return Promise.all(objects.map((o) => o.destroy(master)));
}

// Owner, extra owner or status-1 subscriber.
async function isMember(user, ledge) {
  return (await isOwner(user, ledge)) || !!(await pairQuery(user, ledge).equalTo('status', 1).first(master));
}

// A saved ledge may be written by its extra owners too (its owner may from the app's ACL).
Parse.Cloud.beforeSave('Ledge', (req) => {
  if (req.original) ownersMayWrite(req.object, req.object);
});

// A new ledge: its owner's subscriber row exists before the save returns (afterSave is awaited).
Parse.Cloud.afterSave('Ledge', async (req) => {
  await ensureSchema();
  const ledge = req.object;
  const owner = ledge.get('ledgeOwner');
  if (req.original) await syncOwnersRole(ledge);
  if (req.original || !owner) return;
  if (await pairQuery(owner, ledge).first(master)) return;
  await subscribeRow(owner, ledge);
});

// A deleted ledge: delete the rows that point to it.
Parse.Cloud.afterDelete('Ledge', async (req) => {
  await ensureSchema();
  const ledge = req.object;
  const rows = [['LedgeSubscriber', 'ledgeRelate'], ['LedgeSubscriberRequest', 'ledgeRelate'], ['Chat', 'ledgeId'],
    ['LedgeJoining', 'ledgeRelate'], ['Notification', 'ledgeId'], ['LedgeAccessCode', 'ledge']];
  for (const [className, key] of rows) {
    for (;;) {
      const found = await new Parse.Query(className).equalTo(key, ledge).limit(500).find(master);
      if (found.length === 0) break;
      await destroyEach(found);
    }
  }
});

// A user banned from a ledge (a status-0 row) cannot be subscribed to it again.
Parse.Cloud.beforeSave('LedgeSubscriber', async (req) => {
  await ensureSchema();
  const row = req.object;
  ownersMayWrite(row);
  if (row.get('status') !== 1) return;
  if (req.original && req.original.get('status') === 0) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'You are banned from this ledge');
  }
  const user = row.get('userRelate');
  const ledge = row.get('ledgeRelate');
  if (user && ledge && (await pairQuery(user, ledge).equalTo('status', 0).first(master))) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'You are banned from this ledge');
  }
});

// One row per (user, ledge): a new row replaces the pair's older rows, bans excepted.
Parse.Cloud.afterSave('LedgeSubscriber', async (req) => {
  const row = req.object;
  if (!req.original && row.get('userRelate') && row.get('ledgeRelate')) {
    const older = await pairQuery(row.get('userRelate'), row.get('ledgeRelate'))
      .notEqualTo('objectId', row.id).notEqualTo('status', 0).find(master);
    await destroyEach(older);
  }
  // counts, kick and ban pushes (notify.js), after the save has answered
  subscriberChanged(req).catch((e) => console.error('subscriberChanged', e.message));
});

// Only this file makes access codes.
Parse.Cloud.beforeSave('LedgeAccessCode', (req) => {
  if (!req.master) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not allowed');
});

// The invite token of a ledge, for its members; "" for anyone else.
Parse.Cloud.define('requestAccessCode', async (req) => {
  await ensureSchema();
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Log in first');
  const ledge = await new Parse.Query('Ledge').get(String(req.params.ledgeId), master);
  if (!(await isMember(req.user, ledge))) return '';
  let code = await new Parse.Query('LedgeAccessCode').equalTo('ledge', ledge).first(master);
  if (!code) {
    code = new Parse.Object('LedgeAccessCode', { ledge, token: crypto.randomBytes(16).toString('hex') });
    code.setACL(new Parse.ACL());
    await code.save(null, master);
  }
  return code.get('token');
});

// A token from an invite link: the user gets a status-1 row on its ledge unless banned there.
Parse.Cloud.define('processAccessCode', async (req) => {
  await ensureSchema();
  if (!req.user || req.user.id !== req.params.userId) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not this user');
  }
  const code = await new Parse.Query('LedgeAccessCode').equalTo('token', String(req.params.token || ''))
    .include('ledge').first(master);
  const ledge = code && code.get('ledge');
  if (!ledge || !ledge.get('ledgeName')) return 'Invalid access code';
  if (await isMember(req.user, ledge)) return 'Grant access!';
  if (!(await subscribeRow(req.user, ledge))) return 'You are banned from this ledge';
  return 'Grant access!';
});
