#!/usr/bin/env bash
# Android glue for the Maven build; runs in generate-sources (exec-maven-plugin).
#   $1 = project basedir, $2 = target dir, $3 = framework-res.apk (Debian android-framework-res, API 29)
# Needs: unzip, aapt + aapt2 (Debian: apt-get install aapt android-framework-res), javac (JDK 17).
# In:  $T/aars/main/*.aar, $T/aars/test/*.aar   (maven-dependency-plugin copy-dependencies)
# Out: $T/classes/**        classes.jar (+libs/*.jar) of main AARs, compiled R classes
#      $T/test-classes/**   classes.jar of test AARs, com/android/tools/test_config.properties
#      $T/generated-sources/r/**/R.java   app R + R of every library package that has symbols
#      $T/android/resources.ap_           binary resource table + manifest (Robolectric binary mode)
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3
A=$T/android; X=$A/aar; GEN=$T/generated-sources/r
MANIFEST=$BASE/src/main/AndroidManifest.xml; RES=$BASE/src/main/res; ASSETS=$BASE/src/main/assets
[ -d "$ASSETS" ] || { ASSETS=$A/assets; mkdir -p "$ASSETS"; }
rm -rf "$X" "$A/flat" "$A/ext" "$GEN"
mkdir -p "$X" "$A/flat" "$A/ext/res/values" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. explode AARs; classes.jar (+ libs/*.jar) -> target/classes or target/test-classes
#    (META-INF/*.kotlin_module files are kept: kotlinc needs them for top-level functions)
for scope in main test; do
  [ "$scope" = main ] && OUT=$T/classes || OUT=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    n=$(basename "$aar" .aar); mkdir -p "$X/$n"
    unzip -qo "$aar" -d "$X/$n"
    for j in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$OUT"; fi
    done
    rm -f "$OUT/META-INF/MANIFEST.MF" "$OUT/module-info.class"
  done
done

# 2. Framework attrs newer than API 29 that AAR resources use (androidx.core: android:lStar, API 31)
#    and the manifest's android:dataExtractionRules (API 31).
#    A tiny "android" package (id 0x01, built by aapt v1 -x) given to aapt2 as a 2nd -I; the id is
#    the public one (android.R.attr.lStar = 0x01010647), so styleables are right at runtime (SDK 35).
cat > "$A/ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$A/ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$A/ext/AndroidManifest.xml" -S "$A/ext/res" -F "$A/android-ext.apk"

# 3. compile resources: the app's and every AAR's res/ (material3's values-v31+ name framework
#    colours of API 31+, which framework-res.apk (API 29) lacks: that folder is left out)
rm -rf "$X"/*/res/values-v3[1-9]
aapt2 compile --dir "$RES" -o "$A/flat/app.zip"
LIBS=(); PKGS=()
for d in "$X"/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$A/flat/$(basename "$d").zip"
    LIBS+=(-R "$A/flat/$(basename "$d").zip")
  fi
  # a library gets an R class iff its R.txt lists symbols (its classes reference <package>.R)
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

# 4. link (app res overlays the libraries; <public> ids in res/values/public.xml are kept)
aapt2 link -o "$A/resources.ap_" \
  -I "$FRAMEWORK" -I "$A/android-ext.apk" \
  --manifest "$MANIFEST" -A "$ASSETS" \
  --auto-add-overlay --non-final-ids \
  --java "$GEN" --extra-packages "$EXTRA" \
  "${LIBS[@]}" -R "$A/flat/app.zip"

# 5. compile the libraries' R classes into target/classes; the app's own R.java is committed in
#    src/main/java (public.xml keeps its ids), so aapt2's copy of it is left out
APP_DIR=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1 | tr . /)
rm -f "$GEN/$APP_DIR/R.java"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$GEN" -name R.java)

# 6. Robolectric binary-resources config (read from the test class path)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(ls "$X" | wc -l) AARs; R classes for $APP_PKG + ${#PKGS[@]} library packages"
