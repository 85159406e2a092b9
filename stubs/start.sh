#!/usr/bin/env bash
# Starts the stand-ins. For the Insight, Insight user and LUNA database servers: installs
# PostgreSQL from Debian's packages where it is missing, starts it, and creates the role "backend"
# and the databases insight, insight_user and luna anew (empty) from the .sql files beside this
# script. Then starts the Insight server stand-in in the background unless one is listening.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_lsclusters >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
service postgresql start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DO $$ BEGIN CREATE ROLE backend LOGIN PASSWORD 'backend'; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
SQL
for db in insight insight_user luna; do
	runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "DROP DATABASE IF EXISTS $db WITH (FORCE)" -c "CREATE DATABASE $db OWNER backend"
	PGPASSWORD=backend psql -q -v ON_ERROR_STOP=1 -h localhost -U backend -d "$db" -f "$db.sql"
done
cd ..
listening() { (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; }
if ! listening; then
	nohup java stubs/InsightServerStandIn.java >/tmp/insight-server-stand-in.log 2>&1 &
	for _ in $(seq 60); do listening && exit 0; sleep 1; done
	echo "The Insight server stand-in did not start: see /tmp/insight-server-stand-in.log" >&2
	exit 1
fi
