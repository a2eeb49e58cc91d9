#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto target/classes, resources
# beside them) and runs Debian's aapt over src/main/res and the AARs' res, giving the R classes
# and target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-aar-classes"

unpack() { # aar, folder for its classes
  local aar=$1 out=$target/aar-unpacked/$(basename "$1" .aar)
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  fi
  if [ -f "$out/classes.jar" ]; then unzip -qqo "$out/classes.jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
}

res_args=() packages=(brabenia.wherami.common brabenia.mapviewapi)
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  out=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/test-aar/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$target/test-aar-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" "${assets[@]}"
