#!/usr/bin/env bash
# For work on files not yet in the build: compiles every source file (src/main/java, stubs/, R) into a
# private folder, whatever build/excluded.txt says, and prints javac's errors. Needs one `mvn compile`
# (or `mvn generate-sources`) first, for the AARs and the class path.
# Usage: build/check.sh NAME [PATTERN]   NAME: a private folder name; PATTERN: only errors in paths matching it.
set -uo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
NAME=${1:?name}; PATTERN=${2:-.}
W=/tmp/check-$NAME
rm -rf "$W"; mkdir -p "$W/r" "$W/out"
RES_ARGS=(-S src/main/res); PKGS=cn.elvetro.wbk.ui:cn.elvetro.manga
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -J "$W/r" || { echo "aapt failed"; exit 2; }
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="$ROOT/target/aar-classes:$(cat target/classpath.txt)"
find src/main/java stubs "$W/r" -name '*.java' > "$W/files"
javac -J-Xmx2g -nowarn -encoding UTF-8 -source 8 -target 8 -proc:none -Xmaxerrs 100000 -d "$W/out" -cp "$CP" @"$W/files" > "$W/log" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' "$W/log" | sed "s|^$ROOT/||" > "$W/errors"
echo "errors in all: $(wc -l < "$W/errors"); files with errors: $(cut -d: -f1 "$W/errors" | sort -u | wc -l)"
echo "full log: $W/log"
grep -E "$PATTERN" "$W/errors" | head -400
