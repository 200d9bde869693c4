#!/usr/bin/env bash
# Starts Flite: the local back end, then the launcher activity under Robolectric (src/test/java/com/zalveno/flite/Start.java),
# which prints the texts of the screen reached. The back end keeps running; stubs/parse-server/stop.sh stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
tools/setup.sh
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
