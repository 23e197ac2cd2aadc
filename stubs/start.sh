#!/bin/bash
# Starts the app as a user would, with Robolectric as the device: builds it, starts the station server
# stand-in on this machine, then the launcher (the host's part) opens the app pointed at that server,
# prints what the screen shows and saves screenshots/start.png.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
cp="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
port=${PORT:-8962}
java -cp "$cp" stationserver.StationServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.1
done
java -Drobolectric.usePreinstrumentedJars=false -Dstation="http://127.0.0.1:$port/" -cp "$cp" host.Launcher
