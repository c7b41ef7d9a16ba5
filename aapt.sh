#!/usr/bin/env bash
# Unzips each AAR that Maven copied, puts its classes into target/classes, and has Debian's aapt
# make R.java (the app's package and each AAR's) and the resource apk that Robolectric loads.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
T=$1
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes"
res=()
pkgs=""
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$2" -J "$T/gen" -F "$T/resources.apk" --extra-packages "${pkgs%:}"
