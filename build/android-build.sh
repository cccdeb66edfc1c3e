#!/usr/bin/env bash
# Android side of the Maven build (run by maven-antrun in generate-sources):
# unpacks the AARs onto the class path, compiles the resources with Debian's aapt into R and
# the resource table Robolectric loads, and builds the native stand-ins of stubs/native with gcc.
# Usage: build/android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1
FRAMEWORK=$2
ROOT=$(pwd)
mkdir -p "$T/classes" "$T/aar-unpacked" "$T/generated-sources/r" "$T/assets" "$T/native"

# 1. AARs: classes.jar onto the class path, res/ and the package name for aapt
RES_ARGS=()
PACKAGES="jp.co.dorvavio.dtalkerttskeitaktarhan:jp.co.dorvavio.dtalkerhelp_lib"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
    # Debian's aapt knows no <id name="x"/> tag in values files
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && PACKAGES="$PACKAGES:$pkg"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

# 2. aapt: R.java for every package (-m), final ids (the code switches on R.id), resources.ap_
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" --extra-packages "$PACKAGES" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. Robolectric reads the app's resources, manifest and package from this file
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(readlink -f "$T/resources.ap_")
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=jp.co.dorvavio.DTalkerTtsDemo
PROPS

# 4. native stand-ins (stubs/native), built for this machine
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
native_lib() { gcc -shared -fPIC -O2 $JNI -o "$T/native/lib$1.so" "${@:2}" -lm; }
native_lib dtalkertts_android_native-lib stubs/native/dtalkertts_engine.c
native_lib dtalkerlng-native-lib stubs/native/dtalkerlng.c
for empty in dtalkertts_syt_native-lib dtalkertts_sytfs_native-lib dtalkertts_hts_native-lib; do
  gcc -shared -fPIC -o "$T/native/lib$empty.so" -x c /dev/null
done
