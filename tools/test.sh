#!/usr/bin/env bash
# Builds Flite and runs its tests under Robolectric against the local back end, then stops the back end.
set -euo pipefail
cd "$(dirname "$0")/.."
tools/setup.sh
trap 'stubs/parse-server/stop.sh >/dev/null' EXIT
mvn -B test "$@"
