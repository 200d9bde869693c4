#!/usr/bin/env bash
# Installs what the build needs and this machine lacks (Debian's aapt and framework resources, Maven),
# then starts the local back end (stubs/parse-server/start.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! { command -v aapt && command -v mvn && [ -f /usr/share/android-framework-res/framework-res.apk ]; } >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res maven >/dev/null
fi
stubs/parse-server/start.sh
