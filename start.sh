#!/bin/bash
# The start: runs the app under Robolectric and reads commands from standard input (see the README).
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true --add-opens java.base/java.io=ALL-UNNAMED \
	-Drobolectric.dependency.dir="$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2" \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
	org.junit.runner.JUnitCore com.mivorio.dev616791.app601152.AppStart
