#!/usr/bin/env bash
# Device launcher (stubs/device): builds the app and the launcher, boots the app under Robolectric
# and hands it standard input (type 'help'). A reboot on the device starts it again on the same
# device folder; 'quit' ends it.
#
#   stubs/device/run.sh [--app opbackup|localupdate] [--profile FILE] [--server FOLDER]
#                       [--device-dir DIR] [--wipe] [--log] [--no-build] [-- JVM flags...]
#
#   --app       which app boots (default opbackup); localupdate uses
#               opbackup/src/localupdate/AndroidManifest.xml and target/localupdate-resources.ap_
#               (DEVICE_MANIFEST / DEVICE_RESOURCES override either app's paths)
#               (DEVICE_CLASSPATH adds class path entries before the launcher's)
#   --profile   device profile (default stubs/device/profiles/ab.properties; non-ab.properties too)
#   --server    start the update server stand-in on FOLDER (port 8480) and point the device at it
#   --device-dir  the device's storage kept across reboots (default /tmp/ixlalor-device/<app>)
#   --wipe      start from a new device (deletes the device folder)
#   --log       print the app's log (android.util.Log) too
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
app=opbackup
profile=$root/stubs/device/profiles/ab.properties
server=
dir=
wipe=
log=
build=1
jvm=()
while [ $# -gt 0 ]; do
  case $1 in
    --app) app=$2; shift 2 ;;
    --profile) profile=$(cd "$(dirname "$2")" && pwd)/$(basename "$2"); shift 2 ;;
    --server) mkdir -p "$2"; server=$(cd "$2" && pwd); shift 2 ;;
    --device-dir) dir=$2; shift 2 ;;
    --wipe) wipe=1; shift ;;
    --log) log=1; shift ;;
    --no-build) build=; shift ;;
    --) shift; jvm+=("$@"); break ;;
    *) echo "unknown option $1 (see the top of $0)" >&2; exit 2 ;;
  esac
done
case $app in
  opbackup) manifest=$root/opbackup/src/main/AndroidManifest.xml; resources=$root/opbackup/target/resources.ap_ ;;
  localupdate) manifest=$root/opbackup/src/localupdate/AndroidManifest.xml; resources=$root/opbackup/target/localupdate-resources.ap_ ;;
  *) echo "--app is opbackup or localupdate" >&2; exit 2 ;;
esac
manifest=${DEVICE_MANIFEST:-$manifest}
resources=${DEVICE_RESOURCES:-$resources}
dir=${dir:-/tmp/ixlalor-device/$app}
cp_file=$root/stubs/device/target/device.classpath

if [ -n "$build" ] || [ ! -f "$cp_file" ]; then
  (cd "$root" && mvn -q -pl stubs/device,stubs/server -am package -DskipTests \
      dependency:build-classpath -Dmdep.outputFile=target/device.classpath -Dmdep.includeScope=runtime) >&2
fi
[ -n "$wipe" ] && rm -rf "$dir"
mkdir -p "$dir"

# native graphics decodes image files through FileDescriptor.fd: java.io opened for it
flags=(--add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE
       -Ddevice.manifest="$manifest" -Ddevice.resources="$resources" -Ddevice.rpackage=com.ixlalor.opbackup
       -Ddevice.dir="$dir" -Ddevice.profile="$profile")
[ -n "$log" ] && flags+=(-Drobolectric.logging=stdout)

if [ -n "$server" ]; then
  java -cp "$root/stubs/server/target/classes:$root/stubs/server/target/lib/*" \
      com.ixlalor.stubs.server.UpdateServer "$server" --port 8480 &
  server_pid=$!
  trap 'kill $server_pid 2>/dev/null' EXIT
  for _ in $(seq 1 100); do
    [ -f "$server/keys/truststore.p12" ] && (echo > /dev/tcp/127.0.0.1/8480) 2>/dev/null && break
    sleep 0.2
  done
  flags+=(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8480 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8480
          -Djavax.net.ssl.trustStore="$server/keys/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit
          -Ddevice.profile.OTA_CERTS="$server/keys/otacerts.zip")
fi

while true; do
  set +e
  # Robolectric notes every broadcast and the SDKs it skips on standard error: left out here
  java "${flags[@]}" "${jvm[@]}" -cp "${DEVICE_CLASSPATH:+$DEVICE_CLASSPATH:}$root/stubs/device/target/classes:$(cat "$cp_file")" \
      com.ixlalor.stubs.device.DeviceSession \
      2> >(grep --line-buffered -v -e '^Intent = .*; Matching wrappers:' -e '^\[Robolectric\] WARN: Android SDK 3[67] ' >&2)
  rc=$?
  set -e
  [ $rc -eq 3 ] || exit $rc
  echo "[device] starting again after the reboot"
done
