#!/usr/bin/env bash
# Robi z AAR-ów to, czego Maven nie umie: klasy na ścieżki klas, zasoby przez aapt (Debian),
# klasy R bibliotek i test_config.properties dla Robolectrica. Wołany przez Mavena (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools
rm -rf $T/aar-x $T/r $T/r-lib
mkdir -p $T/aar-x $T/r $T/r-lib

zasoby=()
for aar in $T/aar/test/*.aar; do
  nazwa=$(basename "$aar" .aar)
  d=$T/aar-x/$nazwa
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # Klasy bibliotek testowych tylko do testów.
  cel=$T/classes
  [ -f "$T/aar/main/$nazwa.aar" ] || cel=$T/test-classes
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$cel"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt z Debiana nie zna skrótu <id name=".."/> ani atrybutu lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    zasoby+=(-S "$d/res")
  fi
done

aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${zasoby[@]}" -J $T/r -F $T/symero.ap_

# Jedno R.java na każdy pakiet biblioteki, której R.txt nie jest pusty; R aplikacji to src/main/java/pl/symero/R.java.
r=$(find $T/r -name R.java)
for d in $T/aar-x/*; do
  [ -s "$d/R.txt" ] || continue
  pakiet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  mkdir -p "$T/r-lib/${pakiet//.//}"
  sed "s/^package .*;/package $pakiet;/" "$r" > "$T/r-lib/${pakiet//.//}/R.java"
done
find $T/r-lib -name R.java | xargs javac -nowarn -encoding UTF-8 -d $T/classes

baza=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$baza/src/main/AndroidManifest.xml
android_resource_apk=$baza/$T/symero.ap_
android_merged_assets=$baza/src/main/assets
android_custom_package=pl.symero
EOT
