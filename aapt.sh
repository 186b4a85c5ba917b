#!/bin/bash
# Unpacks the library AARs, puts their classes beside the app's, compiles all resources into one
# package and generates R for the app and for each library.
set -e
cd "$(dirname "$0")"
out=target; res=(-S src/main/res); pkgs=()
mkdir -p $out/classes $out/generated-sources/r
for a in $out/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # exit 11: a jar with nothing but META-INF (support-v4 is only a bundle of other AARs)
    if [ -f "$j" ]; then unzip -q -o "$j" -d $out/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
