#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run from the project folder with Maven's
# target folder as $1: unpacks the AARs that Maven copied to $1/aar (their classes join the class
# path through $1/classes), compiles the app's and the libraries' resources with aapt into the
# resource package and R classes, and writes the test config through which Robolectric finds them.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/assets"

resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows ids declared as items only, and its framework (API 29) has no lStar.
    sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
      "$dir"/res/values*/*.xml 2>/dev/null || true
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R class is src/main/java/com/selviza/cilltv/R.java.
rm "$gen/com/selviza/cilltv/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_assets=$(realpath "$target/assets")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.selviza.cilltv
PROPERTIES
