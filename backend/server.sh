#!/usr/bin/env bash
# The local backend: a throwaway PostgreSQL cluster (with PostGIS) and parse-server, both on 127.0.0.1.
#   bash backend/server.sh start   # initialises and starts both; returns when parse-server answers
#   bash backend/server.sh stop    # stops both and removes the cluster
# State, logs, files, mails and pushes live in backend/run/ (RUN_DIR).
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="${RUN_DIR:-$HERE/run}"
PG_PORT="${PG_PORT:-54329}"
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)"
PGDATA="$RUN/pgdata"

stop() {
  set +e
  if [ -f "$RUN/parse.pid" ]; then kill "$(cat "$RUN/parse.pid")" 2>/dev/null; rm -f "$RUN/parse.pid"; fi
  if [ -f "$PGDATA/postmaster.pid" ]; then
    su postgres -s /bin/sh -c "'$PGBIN/pg_ctl' -D '$PGDATA' -m fast -w stop" >/dev/null 2>&1
  fi
  rm -rf "$PGDATA"
}

start() {
  stop
  rm -rf "$RUN/data"
  mkdir -p "$RUN" "$PGDATA"
  chmod 755 "$RUN"
  chown postgres:postgres "$PGDATA"
  su postgres -s /bin/sh -c "'$PGBIN/initdb' -D '$PGDATA' -U postgres -A trust -E UTF8 --no-sync" >"$RUN/initdb.log" 2>&1
  su postgres -s /bin/sh -c "'$PGBIN/pg_ctl' -D '$PGDATA' -l '$PGDATA/server.log' -w -t 60 \
    -o \"-c listen_addresses=127.0.0.1 -p $PG_PORT -k '$PGDATA' -c fsync=off\" start" >/dev/null
  "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -q -c "CREATE DATABASE parse"
  "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -q -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"
  [ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)
  NODE_PATH="$HERE/node_modules" DATABASE_URI="postgres://postgres@127.0.0.1:$PG_PORT/parse" PARSE_FILES_ROOT="$RUN/data" \
    setsid node "$HERE/index.js" >"$RUN/parse-server.log" 2>&1 < /dev/null &
  echo $! >"$RUN/parse.pid"
  local url
  url="$(sed -n 's/.*name="parse_server_url"[^>]*>\([^<]*\)<.*/\1/p' "$HERE/../src/main/res/values/parse.xml")"
  for i in $(seq 1 120); do
    if node -e "fetch('${url}health').then(r=>process.exit(r.ok?0:1),()=>process.exit(1))"; then
      echo "parse-server up at $url (PostgreSQL on 127.0.0.1:$PG_PORT)"
      return 0
    fi
    if ! kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null; then cat "$RUN/parse-server.log"; exit 1; fi
    sleep 0.5
  done
  echo "parse-server did not come up"; cat "$RUN/parse-server.log"; exit 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
