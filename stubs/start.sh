#!/bin/bash
# Starts the app as a user would, with Robolectric as the device: builds it, starts the station server
# stand-in on this machine, then the launcher (the host's part) opens the app pointed at that server,
# prints what the screen shows and saves screenshots/start.png.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
cp="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
java -cp "$cp" stationserver.StationServer "${PORT:-0}" > target/station-server.out &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 300); do
  [ "$(wc -l < target/station-server.out)" -ge 2 ] && break
  sleep 0.1
done
station=$(head -n 1 target/station-server.out)
guid=$(sed -n 's/.*guid: \([^ ]*\).*/\1/p' target/station-server.out)
echo "Station server: $station (guid $guid)"
java -Drobolectric.usePreinstrumentedJars=false -XX:TieredStopAtLevel=1 -XX:ReservedCodeCacheSize=240m -Dstation="$station" -Dguid="$guid" -cp "$cp" host.Launcher
