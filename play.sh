#!/usr/bin/env bash
# Builds the game and opens it in MicroEmulator's window with the handset's device description and
# the file record store, with the score-server stand-in beside it. The stand-in stops when the
# game ends (Exit in the menu, or the window closed).
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" ScoreServer &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "$cp" org.microemu.app.Main --device org/microemu/device/default/handset.xml --rms file --quit main
