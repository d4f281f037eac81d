#!/usr/bin/env bash
# Builds the stand-in update host's package file (see stubs/src/stub/StandIn.kt): the app's own
# manifest linked by aapt2 with the release's versionCode and versionName, against the app's linked
# resources (tools/android-res.sh output), so Android reads this app's package name and that version.
#   $1 = output .apk, $2 = versionCode, $3 = versionName, $4 = the build's android/ dir (resources.ap_, android-ext.apk)
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
aapt2 link -o "$1" -I /usr/share/android-framework-res/framework-res.apk -I "$4/android-ext.apk" -I "$4/resources.ap_" \
  --manifest "$BASE/src/main/AndroidManifest.xml" --version-code "$2" --version-name "$3" --replace-version
