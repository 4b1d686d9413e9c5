#!/usr/bin/env bash
# Build step of the app module (run by Maven in generate-sources): unpacks the AARs that Maven copied
# into target/aars (their classes onto the class path, their res/ for aapt), then compiles
# src/main/res with Debian's aapt into R.java and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/localupdate-r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
packages=com.ixlalor.lib:com.ixlalor.res:com.ixlalor.resources
extra_res=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $(basename "$d") in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ "$out" = $T/classes ]; then
    extra_res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
# test-only resources (src/test/res) go into the same table, so main and test code see one set of ids
test_res=(); if [ -d src/test/res ]; then test_res=(-S src/test/res); fi
aapt_package() { # manifest, resource apk, R.java folder, more aapt options
  aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$1" -S src/main/res "${test_res[@]}" "${extra_res[@]}" "${assets[@]}" \
    -I $FRAMEWORK_RES -J "$3" -F "$2" "${@:4}"
}
aapt_package src/main/AndroidManifest.xml $T/resources.ap_ $T/generated-sources/r
# The localupdate app: the same res/ and assets with its own manifest. Its code uses
# com.ixlalor.opbackup.R, and the same resource set gives the same ids, so its R.java (written
# aside, only to compare; the doc comments name the manifest package) must hold the same ids.
mkdir -p $T/localupdate-r
aapt_package src/localupdate/AndroidManifest.xml $T/localupdate-resources.ap_ $T/localupdate-r \
  --custom-package com.ixlalor.opbackup
r_ids() { sed '/\/\*\*/,/\*\//d' "$1"; }
cmp -s <(r_ids $T/generated-sources/r/com/ixlalor/opbackup/R.java) <(r_ids $T/localupdate-r/com/ixlalor/opbackup/R.java) \
  || { echo "localupdate resource ids differ from the update app's" >&2; exit 1; }
