#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric (its host here) with AppHost
# reading commands from the file given, or from standard input (see README).
# usage: bash build/start.sh [COMMANDS-FILE]
set -euo pipefail
cd "$(dirname "$0")/.."
# The device font the SDK draws badge text with (see README).
[ -f /system/fonts/DroidSans.ttf ] || { mkdir -p /system/fonts && cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/DroidSans.ttf; }
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dcommands="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore it.lorrania.mgw.AppHost
