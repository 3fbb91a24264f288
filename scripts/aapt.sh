#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, resources into one aapt run) and
# makes R.java for the app and the libraries, plus target/aapt/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aapt $T/aar-x
res=() pkgs=()
unpack() { # $1 aar folder, $2 class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$x" ]; then
      mkdir -p "$x" && (cd "$x" && jar xf "$(realpath -m "../../../$aar")")
      for j in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -e "$j" ] && (cd "$2" && jar xf "$(realpath "../../$j")")
      done
      rm -rf "$2/META-INF"
      # aapt v1 takes ids only in their long form
      find "$x/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    if [ "$2" = "$T/classes" ] && [ -d "$x/res" ]; then
      res+=(-S "$x/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      if [ -s "$x/R.txt" ] && [ "$p" != androidx.recyclerview ]; then pkgs+=("$p"); fi
    fi
  done
}
unpack $T/aar $T/classes
unpack $T/test-aar $T/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/aapt/resources.ap_
