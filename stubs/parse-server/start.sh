#!/usr/bin/env bash
# Starts Flite's back end on this machine, in the background: a PostgreSQL cluster of its own and the
# real Parse Server (index.js), then has the controller stand-in report the controller FLITE-0001.
# Installs what is missing first. Runtime files (database, logs, the mail file) go to $FLITE_RUN.
# stop.sh stops both.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export FLITE_RUN=${FLITE_RUN:-/tmp/flite-backend}
export FLITE_APP_ID=flite FLITE_CLIENT_KEY=flite-client-key FLITE_MASTER_KEY=flite-master-key
export FLITE_MAIL_FILE=$FLITE_RUN/mail.jsonl
export FLITE_DATABASE_URI=postgres://flite:flite@127.0.0.1:5433/flite
if curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
  echo "Flite back end already running: http://127.0.0.1:1337/parse"; exit 0
fi
if ! { ls /usr/lib/postgresql/*/bin/initdb && command -v node && command -v npm && command -v curl; } >/dev/null 2>&1; then
  apt-get update -qq && apt-get install -y -qq postgresql nodejs npm curl >/dev/null
fi
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)
pg=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
mkdir -p "$FLITE_RUN"; chmod 755 "$FLITE_RUN"
cd /tmp
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -d "$FLITE_RUN/pg" ]; then
  mkdir "$FLITE_RUN/pg"; touch "$FLITE_RUN/pg.log"
  [ "$(id -u)" = 0 ] && chown postgres "$FLITE_RUN/pg" "$FLITE_RUN/pg.log"
  as_pg "$pg/initdb" -D "$FLITE_RUN/pg" -U postgres -A trust >/dev/null
fi
as_pg "$pg/pg_ctl" -D "$FLITE_RUN/pg" status >/dev/null 2>&1 || as_pg "$pg/pg_ctl" -D "$FLITE_RUN/pg" -l "$FLITE_RUN/pg.log" -w \
  -o "-p 5433 -c listen_addresses=127.0.0.1 -k $FLITE_RUN/pg" start >/dev/null
psql="psql -h 127.0.0.1 -p 5433 -U postgres -tAc"
[ "$($psql "SELECT 1 FROM pg_roles WHERE rolname = 'flite'")" = 1 ] || $psql "CREATE ROLE flite LOGIN PASSWORD 'flite'" >/dev/null
[ "$($psql "SELECT 1 FROM pg_database WHERE datname = 'flite'")" = 1 ] || $psql "CREATE DATABASE flite OWNER flite" >/dev/null

node "$here/index.js" > "$FLITE_RUN/parse.log" 2>&1 &
echo $! > "$FLITE_RUN/parse.pid"
for _ in $(seq 60); do
  kill -0 "$(cat "$FLITE_RUN/parse.pid")" 2>/dev/null || { cat "$FLITE_RUN/parse.log"; exit 1; }
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break
  sleep 1
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { echo "Parse Server did not answer"; exit 1; }
node "$here/controller.js" FLITE-0001 "Kegerator" >/dev/null
echo "Flite back end: http://127.0.0.1:1337/parse (app ID $FLITE_APP_ID, client key $FLITE_CLIENT_KEY)"
