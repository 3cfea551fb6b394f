#!/usr/bin/env bash
# Run by exec-maven-plugin after maven-dependency-plugin copied every aar to target/aars/*.aar.
# 1) unzips each aar; its classes.jar and libs/*.jar go into target/classes (javac + surefire classpath)
# 2) aapt compiles app + aar resources into target/app.ap_ and R.java for the app and every aar package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in "$T"/aars/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/app.ap_"
