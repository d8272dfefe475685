#!/usr/bin/env bash
# Starts the BPC server stand-in (stubs/java/de/solnotor/bpc/stubs/BpcServerStandIn.java).
#   stubs/bpc-server.sh [--port 9201] [--uuid UUID] [--name NAME] [--modules id1,id2]
#                       [--maintenance false] [--available true]
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/stubs.classpath ] || [ ! -d target/test-classes/de/solnotor/bpc/stubs ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath -Dmdep.includeScope=test >&2
fi
exec java -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "target/test-classes:target/classes:$(cat target/stubs.classpath)" de.solnotor.bpc.stubs.BpcServerStandIn "$@"
