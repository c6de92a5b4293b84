#!/bin/sh
# Starts one of the tools: bin/run.sh MAIN_CLASS [ARGUMENTS...]
# It runs in the tool's home (the project root, or $TOOLHOME) with its settings in conf/.
# TESTRUN, TEMP_DIR and JAVA_OPTS (more -D options) may be given in the environment.
root=$(cd "$(dirname "$0")/.." && pwd)
home=${TOOLHOME:-$root}
cd "$home" || exit 1
exec java -cp "$root/target/classes:$root/target/lib/*:$home/lib/*" \
  -DTOOLHOME="$home" -DCONFFILE=conf/common_params.conf \
  -DCONN_PARAMS_FILE=conf/database_connection_params.conf \
  -DIMPORT_OPTIONS_FILE=conf/database_sql_queries.xml \
  -DTEMP_DIR="${TEMP_DIR:-$home/temp}" -DTESTRUN="${TESTRUN:-false}" -DLOAD_JAR=false \
  -Djava.util.logging.config.file=conf/logging.properties $JAVA_OPTS "$@"
