#!/usr/bin/env bash
# The SDK example: builds the app, then runs SdkExample under Robolectric (the start command's
# host) against the maps backend stand-in: it loads the venue and makes each of the SDK's other
# public calls once, printing what comes back (see README).
# usage: bash build/sdk-example.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test >&2
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.quadarix.core.SdkExample
