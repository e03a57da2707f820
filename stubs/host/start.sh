#!/usr/bin/env bash
# The start: builds the app, starts the RTMP server (stubs/rtmp) and runs MainActivity on this machine under
# Robolectric with the stand-in camera plugged in (cn.renridex.www.host.Start; options are passed on to it).
set -eu
cd "$(dirname "$0")/../.."
bash stubs/rtmp/server.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" cn.renridex.www.host.Start "$@"
