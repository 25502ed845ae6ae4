#!/bin/sh
# Builds the suite and starts it as its users would: MicroEmulator's phone window with TMJ-Mobile
# started, and the stand-ins from stubs/ switched on. Record stores and the phone's files are kept
# under ./phone (override with TMJ_PHONE_HOME). Needs a display (for example Xvfb, see README).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
HOME_DIR=${TMJ_PHONE_HOME:-$PWD/phone}
mkdir -p "$HOME_DIR"
exec java -Duser.home="$HOME_DIR" -cp "target/test-classes:$(cat target/classpath.txt)" stubs.Phone target/tmj.jad
