// Chat page: leaving a ledge's chat clears that user's stacked notifications of the ledge.

// Removes from the user's notificationRelation the Notification rows of this ledge.
Parse.Cloud.define('clearStackNotification', async (req) => {
  const { userId, ledgeId } = req.params;
  if (!req.user || req.user.id !== userId) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'userId is not the caller');
  }
  if (!req.user.get('notificationRelation')) {
    return 'Removed 0 notifications'; // no user has had one yet, so there is no relation to query
  }
  const relation = req.user.relation('notificationRelation');
  const rows = await relation.query()
    .equalTo('ledgeId', Parse.Object.extend('Ledge').createWithoutData(String(ledgeId)))
    .find({ useMasterKey: true });
  if (rows.length > 0) {
    relation.remove(rows);
    await req.user.save(null, { useMasterKey: true });
  }
  return 'Removed ' + rows.length + ' notifications';
});
