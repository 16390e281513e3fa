// Notifications and pushes: chat messages, join requests, accepted requests, kicks and bans; the ledge's
// subscriber and joining counts.
const master = { useMasterKey: true };

function nameOf(user) {
  return user.get('shownName') || user.get('username') || 'Someone';
}

// Owner, extra owners and status-1 subscribers, once each.
async function members(ledge) {
  const users = new Map();
  const add = (u) => u && users.set(u.id, u);
  add(ledge.get('ledgeOwner'));
  (await ledge.relation('extraOwners').query().find(master)).forEach(add);
  const rows = await new Parse.Query('LedgeSubscriber').equalTo('ledgeRelate', ledge).equalTo('status', 1)
    .limit(10000).find(master);
  rows.forEach((r) => add(r.get('userRelate')));
  return [...users.values()];
}

// A push to the users' installations, with the keys NotificationReceiver reads.
async function push(users, data) {
  if (users.length === 0) return;
  const where = new Parse.Query(Parse.Installation).containedIn('user', users);
  await Parse.Push.send({ where, data }, master).catch((e) => console.error('push', e.message));
}

// One Notification row, added to each user's notificationRelation, and a push to them.
async function notify(users, ledge, content, type, alert, user) {
  if (users.length === 0) return;
  const acl = new Parse.ACL();
  users.forEach((u) => acl.setReadAccess(u.id, true));
  const row = new Parse.Object('Notification', { ledgeId: ledge, content, type });
  row.setACL(acl);
  await row.save(null, master);
  for (const u of users) {
    const target = Parse.User.createWithoutData(u.id);
    target.relation('notificationRelation').add(row);
    await target.save(null, master);
  }
  await push(users, { alert, type, ledge: ledge.id, user: user || '' });
}

// A new message: to the ledge's members but its sender.
async function chatSaved(req) {
  const chat = req.object;
  if (req.original || chat.get('status') !== 1 || !chat.get('ledgeId') || !chat.get('senderId')) return;
  const ledge = await new Parse.Query('Ledge').get(chat.get('ledgeId').id, master);
  const sender = await new Parse.Query(Parse.User).get(chat.get('senderId').id, master);
  const text = chat.get('content') || (chat.get('video') ? 'a video' : 'a photo');
  const users = (await members(ledge)).filter((u) => u.id !== sender.id);
  await notify(users, ledge, nameOf(sender) + ': ' + text, 'chat_notify',
    nameOf(sender) + ' in ' + ledge.get('ledgeName') + ': ' + text);
}

// A new request: to the owner and extra owners; an accepted one: to the requester.
async function requestSaved(req) {
  const request = req.object;
  const status = request.get('status');
  const before = req.original ? req.original.get('status') : undefined;
  if (status === before || !request.get('ledgeRelate') || !request.get('userRequest')) return;
  const ledge = await new Parse.Query('Ledge').get(request.get('ledgeRelate').id, master);
  const asker = await new Parse.Query(Parse.User).get(request.get('userRequest').id, master);
  const name = ledge.get('ledgeName');
  if (status === 0 && !req.original) {
    const owners = [ledge.get('ledgeOwner'), ...(await ledge.relation('extraOwners').query().find(master))];
    await notify(owners.filter((u) => u), ledge, nameOf(asker) + ' asks to join', 'request_notify',
      nameOf(asker) + ' asks to join ' + name);
  } else if (status === 1) {
    await notify([asker], ledge, 'Your request was accepted', 'ledge_notify',
      'Your request to join ' + name + ' was accepted');
  }
}

// A kick or ban: the user is told; the members' open chats drop the user's messages.
async function subscriberChanged(req) {
  const row = req.object;
  const status = row.get('status');
  const before = req.original ? req.original.get('status') : undefined;
  if (status === before || !row.get('ledgeRelate') || !row.get('userRelate')) return;
  const ledge = await new Parse.Query('Ledge').get(row.get('ledgeRelate').id, master);
  ledge.set('subscriberCount', await new Parse.Query('LedgeSubscriber').equalTo('ledgeRelate', ledge)
    .equalTo('status', 1).count(master));
  await ledge.save(null, master);
  if (status !== -1 && status !== 0) return;
  const user = await new Parse.Query(Parse.User).get(row.get('userRelate').id, master);
  const what = status === 0 ? 'banned' : 'kicked';
  await notify([user], ledge, 'You were ' + what, 'ledge_notify', 'You were ' + what + ' from ' + ledge.get('ledgeName'),
    user.id);
  await push((await members(ledge)).filter((u) => u.id !== user.id), { alert: nameOf(user) + ' was ' + what + ' from '
    + ledge.get('ledgeName'), type: 'ledge_notify', ledge: ledge.id, user: user.id });
}

// joiningCount: users whose latest LedgeJoining row has status 1; each new row moves it by the change
// from that user's previous row.
async function joiningSaved(req) {
  const row = req.object;
  if (req.original || !row.get('ledgeRelate') || !row.get('userRelate')) return;
  const previous = await new Parse.Query('LedgeJoining').equalTo('ledgeRelate', row.get('ledgeRelate'))
    .equalTo('userRelate', row.get('userRelate')).lessThan('createdAt', row.createdAt)
    .descending('createdAt').first(master);
  const delta = (row.get('status') === 1 ? 1 : 0) - (previous && previous.get('status') === 1 ? 1 : 0);
  if (delta === 0) return;
  const ledge = Parse.Object.extend('Ledge').createWithoutData(row.get('ledgeRelate').id);
  ledge.increment('joiningCount', delta);
  await ledge.save(null, master);
}

// parse-server pushes only to installations with a device token, which the app gets from no service here;
// the push service's stand-in (stubs/server/push.js) needs none, so the installation id stands in for it.
Parse.Cloud.beforeSave(Parse.Installation, (req) => {
  if (!req.object.get('deviceToken')) req.object.set('deviceToken', req.object.get('installationId'));
});

Parse.Cloud.afterSave('Chat', chatSaved);
Parse.Cloud.afterSave('LedgeJoining', joiningSaved);

// Delete all (Notifications page): removes all of the user's notifications.
Parse.Cloud.define('clearNotification', async (req) => {
  if (!req.user || req.user.id !== req.params.userId) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'userId is not the caller');
  }
  if (!req.user.get('notificationRelation')) return 'You have no notifications';
  const relation = req.user.relation('notificationRelation');
  const rows = await relation.query().limit(10000).find(master);
  if (rows.length === 0) return 'You have no notifications';
  relation.remove(rows);
  await req.user.save(null, master);
  return 'Deleted ' + rows.length + ' notification' + (rows.length === 1 ? '' : 's');
});

module.exports = { subscriberChanged, requestSaved };
