#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path, and runs Debian's aapt (v1) once over the
# app's and the libraries' res/ to write R and the resource APK that Robolectric loads.
set -euo pipefail
framework=$1
t=target
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-aar-classes
  mkdir -p "$out"
  for aar in "$t"/aar/"$scope"/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
  done
done
# aapt v1 reads neither <id name=""/> nor format= on re-declared android: attributes.
res=()
for r in "$t"/aar/main/*/*/res; do
  find "$r" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
  res+=(-S "$r")
done
mkdir -p "$t"/generated-sources/r
aapt package -f -m --auto-add-overlay -J "$t"/generated-sources/r -F "$t"/resources.ap_ \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.viewmodel:androidx.media:androidx.recyclerview:androidx.savedstate:com.google.android.exoplayer2.core:com.google.android.exoplayer2.ui:pl.droidsonroids.gif
