#!/bin/bash
# Starts the MIDlet in MicroEmulator's window; run `mvn -B -q package -DskipTests` first.
cd "$(dirname "$0")"
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main "$@" --impl org.microemu.cldc.file.FileSystem bridano.Main
