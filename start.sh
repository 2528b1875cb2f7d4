#!/usr/bin/env bash
# Starts the game as the launcher does: builds the project, starts the online service stand-in, then the
# launcher stand-in, which starts the game host (headless; commands on standard input) with the mod.
# Launcher options (see standin.launcher.Launcher) may follow, e.g. --account Alex --jvm-arg -Damethyst.showcase=true
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="$PWD/mod/target/classes:$(cat mod/target/classpath.txt)"
mkdir -p run
"$JAVA_HOME/bin/java" -cp "$CP" standin.online.OnlineService 0 run/online > run/online.log 2>&1 &
ONLINE_PID=$!
trap 'kill $ONLINE_PID 2>/dev/null || true' EXIT
for _ in $(seq 100); do [ -s run/online.log ] && break; sleep 0.1; done
"$JAVA_HOME/bin/java" -cp "$CP" standin.launcher.Launcher --game-dir run/game --state run/launcher \
    --online "$(head -n 1 run/online.log)" "$@"
