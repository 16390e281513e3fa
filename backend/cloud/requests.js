// Join requests and owners' rights: an accepted request lets its user in; the ledge's
// owner and extra owners may change its subscriber rows (kick, ban, unban).
const { requestSaved } = require('./notify');
const master = { useMasterKey: true };

// The role that holds a ledge's extra owners.
function ownersRole(ledgeId) {
  return 'ledgeOwners_' + ledgeId;
}

// beforeSave of a ledge's object (a LedgeSubscriber row, a request, the ledge itself): its extra
// owners' role may write it.
function ownersMayWrite(row, ledge = row.get('ledgeRelate')) {
  if (!ledge) return;
  const acl = row.getACL() || new Parse.ACL();
  acl.setRoleWriteAccess(ownersRole(ledge.id), true);
  row.setACL(acl);
}

// afterSave('Ledge'): the role's users follow the ledge's extraOwners relation.
async function syncOwnersRole(ledge) {
  const owners = await ledge.relation('extraOwners').query().limit(1000).find(master);
  let role = await new Parse.Query(Parse.Role).equalTo('name', ownersRole(ledge.id)).first(master);
  if (!role && owners.length === 0) return;
  if (!role) role = new Parse.Role(ownersRole(ledge.id), new Parse.ACL());
  const users = role.id ? await role.getUsers().query().limit(1000).find(master) : [];
  const ids = owners.map((u) => u.id);
  const added = owners.filter((u) => !users.some((v) => v.id === u.id));
  const removed = users.filter((u) => !ids.includes(u.id));
  if (role.id && added.length === 0 && removed.length === 0) return;
  if (added.length) role.getUsers().add(added);
  if (removed.length) role.getUsers().remove(removed);
  await role.save(null, master);
}

// The ledge's owner or one of its extra owners.
async function isOwner(user, ledge) {
  const owner = ledge.get('ledgeOwner');
  if (owner && owner.id === user.id) return true;
  return !!(await ledge.relation('extraOwners').query().equalTo('objectId', user.id).first(master));
}

// The request's change comes from the ledge's owner, an extra owner or the master key.
async function byOwner(req, ledge) {
  if (req.master) return true;
  return !!req.user && isOwner(req.user, ledge);
}

// The (user, ledge) rows of LedgeSubscriber.
function pairQuery(user, ledge) {
  return new Parse.Query('LedgeSubscriber').equalTo('userRelate', user).equalTo('ledgeRelate', ledge);
}

// The user's row on the ledge gets status 1, a new one writable by the user and the ledge's owner;
// false, and nothing saved, when the user is banned there.
async function subscribeRow(user, ledge) {
  const rows = await pairQuery(user, ledge).find(master);
  if (rows.some((r) => r.get('status') === 0)) return false;
  let row = rows[0];
  if (!row) {
    const acl = new Parse.ACL();
    acl.setPublicReadAccess(true);
    acl.setReadAccess(user.id, true);
    acl.setWriteAccess(user.id, true);
    acl.setWriteAccess(ledge.get('ledgeOwner').id, true);
    row = new Parse.Object('LedgeSubscriber', { userRelate: user, ledgeRelate: ledge });
    row.setACL(acl);
  }
  row.set('status', 1);
  await row.save(null, master);
  return true;
}

// An accepted request (status 0 -> 1): its user gets a status-1 row on the ledge, unless banned there.
async function grantRequest(req) {
  const request = req.object;
  if (request.get('status') !== 1 || !req.original || req.original.get('status') !== 0) return;
  const user = request.get('userRequest');
  const ledge = request.get('ledgeRelate') && (await request.get('ledgeRelate').fetch(master));
  if (!user || !ledge || !(await byOwner(req, ledge))) return;
  await subscribeRow(user, ledge);
}

// The ledge's extra owners may answer its requests too (its owner may from the app's ACL).
Parse.Cloud.beforeSave('LedgeSubscriberRequest', (req) => ownersMayWrite(req.object));

// one trigger per class: the grant, then the notifications (notify.js)
Parse.Cloud.afterSave('LedgeSubscriberRequest', async (req) => {
  await grantRequest(req);
  await requestSaved(req);
});

module.exports = { ownersMayWrite, syncOwnersRole, isOwner, pairQuery, subscribeRow };
