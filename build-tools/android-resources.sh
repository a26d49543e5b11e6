#!/bin/bash
# Run by the pom in generate-sources: puts the classes of the AARs (copied to <build>/aars by the
# dependency plugin) on both class paths and packs the app's and the libraries' resources into one
# table with Debian's aapt (v1), with an R class for every library package. Usage: $0 <build dir> <framework-res.apk>
set -euo pipefail
B=$1 FRAMEWORK=$2
OUT=$B/aar GEN=$B/generated-sources/r
if [ ! -f "$OUT/.stamp" ] || [ -n "$(find "$B/aars" -newer "$OUT/.stamp")" ]; then
  rm -rf "$OUT"; mkdir -p "$OUT" "$B/classes"
  for aar in "$B"/aars/*.aar; do
    d=$OUT/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/classes"
    done
    # aapt v1 knows no <id name=".."/> shorthand, and the framework here is API 29 (no android:lStar)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  done
  # a module descriptor in the class output would make javac compile the app as a module
  rm -rf "$B/classes/module-info.class" "$B/classes/META-INF/versions" "$B"/classes/META-INF/*.{SF,RSA}
  touch "$OUT/.stamp"
fi
res=() pkgs=()
for d in "$OUT"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -F "$B/resources.ap_" -J "$GEN" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# the app's own R files (and coil's) are in src/main/java with the ids public.xml fixes
(cd "$GEN" && find . -name R.java) | while read -r f; do [ ! -f "src/main/java/$f" ] || rm "$GEN/$f"; done
mkdir -p "$B/generated-test-resources/android/com/android/tools"
cat > "$B/generated-test-resources/android/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.obrelio.hotel.staff
PROPS
