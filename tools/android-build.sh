#!/usr/bin/env bash
# Build step Maven lacks for Android: unpacks the AARs that maven-dependency-plugin copied
# (their classes go onto the compile or test class path) and runs Debian's aapt, which makes
# R.java for the app and for each AAR with resources, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r $t/android
mkdir -p $t/aar $t/generated-sources/r $t/android $t/classes $t/test-classes
res=()
pkgs=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # Exit status 11 is an empty jar (support-v4's own holds no classes).
      [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d $out || [ $? -eq 11 ]
    done
    if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
      [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --output-text-symbols $t/android -F $t/android/resources.ap_
