// Ledge search (TheLedgeFragment.onDoSearchFromMain): the app asks `searchable == word`, which on
// MongoDB matches any element of the array. The PostgreSQL adapter cannot compare an array with a
// string, so such a term is asked as "the array holds the word".
function arrayTerms(where) {
  if (!where || typeof where !== 'object') return;
  if (typeof where.searchable === 'string') where.searchable = { $all: [where.searchable] };
  for (const op of ['$or', '$and']) (where[op] || []).forEach(arrayTerms);
}

Parse.Cloud.beforeFind('Ledge', (req) => {
  arrayTerms(req.query._where);
});
