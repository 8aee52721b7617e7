#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK, no Gradle). Run by maven-antrun-plugin in
# generate-sources, after maven-dependency-plugin copied the AARs to <target>/aar/main and <target>/aar/test.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes (main AARs) or
#     target/test-classes (test-only AARs), which javac and surefire already have on their class paths;
#  2. runs Debian's aapt over src/main/res plus every main AAR's res/ (and assets/): R.java for the app
#     package and for each library package that has resources (same ids), and <target>/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the test class path.
set -euo pipefail
T=$(cd "${1:-target}" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
STAMP=$T/android-res.stamp
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs aapt and android-framework-res: apt-get install aapt android-framework-res" >&2
  exit 1
fi
# Nothing changed since the last run: keep the outputs (and let javac skip recompiling).
if [ -f "$STAMP" ] && [ -z "$(find src/main stubs/res "$0" "$T/aar" -newer "$STAMP" -not -path 'src/main/java/*' -print -quit)" ]; then
  echo "android-res.sh: up to date"
  exit 0
fi

extract() { # extract <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unpack() { # unpack <dir with .aar files> <classes dir>
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    extract "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then extract "$j" "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# The app's res/ and assets/ come first (they win over the libraries'), then each library's.
res=(-S src/main/res)
# The promotion SDK stand-in's layouts (stubs/res) get their own R class, com.cc.promote.R.
pkgs=(com.cc.promote)
if [ -d stubs/res ]; then res+=(-S stubs/res); fi
assets=()
if [ -d src/main/assets ]; then assets+=(-A src/main/assets); fi
for d in "$T"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
PROPS
touch "$STAMP"
