#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): unpacks the aars that Maven copied
# to target/aars (their classes into target/classes), compiles src/main/res with their resources
# through Debian's aapt into target/resources.ap_ (the apk that Robolectric loads), and compiles the
# R classes of the libraries. The app's own R.java is committed and keeps its ids (values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar classes r
res=() pkgs=()
for aar in aars/*.aar; do
  d=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) does not know the <id name="..."/> tag.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d classes $(find r -name R.java)
