#!/usr/bin/env bash
# Stops Flite's back end that start.sh started: Parse Server, then its PostgreSQL cluster.
run=${FLITE_RUN:-/tmp/flite-backend}
[ -f "$run/parse.pid" ] && kill "$(cat "$run/parse.pid")" 2>/dev/null && rm -f "$run/parse.pid"
pg=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
if [ -d "$run/pg" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$pg/pg_ctl" -D "$run/pg" -m fast stop; else "$pg/pg_ctl" -D "$run/pg" -m fast stop; fi
fi
exit 0
