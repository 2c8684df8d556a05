#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run from the project folder with Maven's
# target folder as $1 and the JDK as $2: unpacks the AARs that Maven copied to $1/aar (their
# classes join the class path through $1/classes), compiles the app's and the libraries' resources
# with aapt, together with the assets, into the resource package and R classes, builds the native
# libraries for this machine into $1/native, packs the server bundle into the assets, and writes
# the test config through which Robolectric finds the resources and assets.
set -euo pipefail
target=$1
jdk=$2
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

# The app's JNI glue, linked to the libnode stand-in.
native=$target/native
mkdir -p "$native"
g++ -shared -fPIC -O2 -DNODE_BINARY="\"$(command -v node)\"" -o "$native/libnode.so" stubs/libnode/node.cc
g++ -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/node \
  -o "$native/libnative-lib.so" src/main/cpp/native-lib.cpp -L"$native" -lnode -Wl,-rpath,'$ORIGIN'

# The server bundle, with a version that changes with its content.
rm -f "$target/assets/nodeapp.zip"
"$jdk/bin/jar" --create --no-manifest --file "$target/assets/nodeapp.zip" -C stubs/nodeapp build
(cd stubs/nodeapp && find build -type f | LC_ALL=C sort | xargs sha256sum) | sha256sum | cut -c1-16 \
  > "$target/assets/nodeapp.version"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
  -A "$target/assets" -J "$gen" -F "$target/resources.ap_"
# The app's own R class is src/main/java/com/selviza/cilltv/R.java.
rm "$gen/com/selviza/cilltv/R.java"

# Test fixtures for the updater: a key for the update server's TLS and the update's signature, and
# the app's next version signed with it.
fixtures=$target/test-fixtures
rm -rf "$fixtures"
mkdir -p "$fixtures"
"$jdk/bin/keytool" -genkeypair -alias update -keyalg RSA -keysize 2048 -dname CN=updates.example \
  -ext SAN=dns:updates.example -validity 3650 -keystore "$fixtures/update.p12" -storepass changeit 2>/dev/null
sed 's/android:versionCode="404562"/android:versionCode="404563"/' src/main/AndroidManifest.xml > "$fixtures/AndroidManifest.xml"
aapt package -f -M "$fixtures/AndroidManifest.xml" -S src/main/res -I "$framework" -F "$fixtures/update.apk"
"$jdk/bin/jarsigner" -keystore "$fixtures/update.p12" -storepass changeit "$fixtures/update.apk" update >/dev/null

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_assets=$(realpath "$target/assets")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.selviza.cilltv
PROPERTIES
