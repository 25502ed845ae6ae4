#!/bin/sh
# Builds the suite and starts it as its users would: MicroEmulator's phone window with TMJ-Mobile
# started, and the stand-ins from stubs/ switched on (README, "Stand-ins"). Record stores, the phone's
# files and sent SMS are kept under ./phone (override with TMJ_PHONE_HOME); the tile and web server
# listens on localhost:8084 (override with TMJ_SERVER_PORT). Needs a display (for example Xvfb, see README).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
HOME_DIR=${TMJ_PHONE_HOME:-$PWD/phone}
mkdir -p "$HOME_DIR"
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/speaker.conf"  # no sound card: stand-in speaker
exec java -Duser.home="$HOME_DIR" -Dtmj.server.port="${TMJ_SERVER_PORT:-8084}" -cp "target/test-classes:$(cat target/classpath.txt)" stubs.Phone target/tmj.jad
