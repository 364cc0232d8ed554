#!/usr/bin/env bash
# Gives the tests and the example a database: when nothing answers on localhost:5432 it starts
# PostgreSQL 15 (trust auth, data in a temp folder) as the postgres user, then creates database
# jwinter if absent and loads src/main/resources/jwinter.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
bin=/usr/lib/postgresql/15/bin
if ! (exec 3<>/dev/tcp/localhost/5432) 2>/dev/null; then
	if [ ! -x $bin/postgres ]; then
		apt-get update -q && apt-get install -y -q postgresql-15
		pg_dropcluster --stop 15 main || true
	fi
	data=$(mktemp -d /tmp/jwinter-pg.XXXXXX)
	chown postgres "$data"
	su postgres -c "$bin/initdb -A trust -U postgres -D $data" >/dev/null
	su postgres -c "$bin/pg_ctl -D $data -l $data/log -o '-k /tmp -c listen_addresses=localhost' -w start"
fi
psql="psql -h localhost -U postgres -v ON_ERROR_STOP=1 -q"
$psql -tAc "select 1 from pg_database where datname = 'jwinter'" | grep -q 1 || $psql -c "create database jwinter"
$psql -d jwinter -f src/main/resources/jwinter.sql
