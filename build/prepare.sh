#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, makes R and the
# resource package with Debian's aapt, copies the sources that are in the build, and writes Robolectric's
# test_config.properties. Argument: the build directory (target/).
set -euo pipefail
T=$1
ROOT=$(pwd)
APP_PACKAGE=cn.elvetro.manga.ui
# the code reads R under these names too
R_PACKAGES=cn.elvetro.wbk.ui:cn.elvetro.manga

# 1. AARs: each into its own folder; their jars into target/aar-classes, which is copied into target/classes
mkdir -p "$T/aar" "$T/aar-classes" "$T/classes"
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -q -o "$j" -d "$T/aar-classes" -x 'META-INF/*' || [ $? = 11 ]; }
    done
    touch "$d"
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"

# 2. R and the resource package
RES_ARGS=(-S src/main/res)
PKGS=$R_PACKAGES
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 3. the sources in the build: all of src/main/java and src/test/java but the files named in build/excluded.txt
EXCLUDED=$(mktemp); sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build/excluded.txt > "$EXCLUDED"; echo __none__ >> "$EXCLUDED"
for pair in main:src-build test:test-build; do
  src=src/${pair%%:*}/java; dst="$T/${pair##*:}"
  rm -rf "$dst"; mkdir -p "$dst"
  [ -d "$src" ] || continue
  find "$src" -name '*.java' | sort | grep -vxF -f "$EXCLUDED" | sed "s|^$src/||" \
    | (cd "$src" && tar -cf - -T -) | tar -xf - -C "$dst"
done
rm -f "$EXCLUDED"

# 4. the app's native libraries (src/main/jni), for this machine
mkdir -p "$T/native"
make -s -C src/main/jni OUT="$T/native"

# 5. Robolectric's view of the app
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS
