#!/bin/sh
# Starts the built MIDlet (target/bup.jad, from "mvn -B package") in the MicroEmulator window, as a
# handset with PIM 1.0, FileConnection 1.0 and a jpeg camera runs it. Settings, from the environment:
#   CONTACTS      the phone's contacts, a vCard file (default ~/.microemulator/contacts.vcf)
#   CAMERA_IMAGE  the picture the camera sees (any image file Java reads: png, jpeg, gif, bmp);
#                 without it the camera cannot be opened
# The phone's file system is ~/.microemulator/filesystem (root1/ is made when missing).
set -e
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$HOME/.microemulator/filesystem/root1"
exec java -cp "target/bup-stubs.jar:$(cat target/classpath.txt)" -Duser.home="$HOME" \
  -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.profiles=MIDP-2.0 \
  -Dmicroedition.pim.version=1.0 -Dmicroedition.io.file.FileConnection.version=1.0 \
  -Dvideo.snapshot.encodings="encoding=jpeg" \
  -Dpim.contacts.file="${CONTACTS:-$HOME/.microemulator/contacts.vcf}" \
  -Dcamera.image="$CAMERA_IMAGE" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --impl stubs.FileSpace \
  --impl stubs.AlarmRegistry target/bup.jad "$@"
