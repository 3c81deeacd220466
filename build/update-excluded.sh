#!/usr/bin/env bash
# Writes build/excluded.txt anew: compiles src/main/java, stubs/ and R, leaves out each file with an error,
# and repeats until what is left compiles; then the same for src/test/java against it.
# Needs one `mvn generate-sources` first (AARs, class path); R is made afresh from src/main/res.
set -uo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
W=$(mktemp -d)
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
CP="$ROOT/target/aar-classes:$(cat target/classpath.txt)"
RES_ARGS=(-S src/main/res); PKGS=cn.elvetro.wbk.ui:cn.elvetro.manga
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done
mkdir -p "$W/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -J "$W/r" || { echo "aapt failed"; exit 1; }
: > "$W/excl"
pass() { # $1: tree, $2: extra sources, $3: class path
  find "$1" -name '*.java' | sort > "$W/all"
  for i in $(seq 1 50); do
    grep -vxF -f <(cat "$W/excl"; echo __none__) "$W/all" > "$W/files"
    [ -n "$2" ] && find $2 -name '*.java' >> "$W/files"
    rm -rf "$W/out"; mkdir "$W/out"
    javac -J-Xmx3g -nowarn -encoding UTF-8 -source 8 -target 8 -proc:none -Xmaxerrs 100000 -d "$W/out" -cp "$3" @"$W/files" > "$W/log" 2>&1
    grep -oE '^[^ ]*\.java:[0-9]+: error' "$W/log" | cut -d: -f1 | sed "s|^$ROOT/||" | sort -u > "$W/bad"
    if grep -v "^$1/" "$W/bad"; then echo "errors outside $1 (above): see $W/log"; exit 1; fi
    [ -s "$W/bad" ] || return 0
    cat "$W/bad" >> "$W/excl"; sort -u -o "$W/excl" "$W/excl"
  done
}
pass src/main/java "stubs $W/r" "$CP"
cp -r "$W/out" "$W/main"
[ -d src/test/java ] && pass src/test/java "" "$W/main:$CP"
{ echo "# Files not yet in the build (they don't compile yet), one path a line, from the project's root."
  echo "# build/prepare.sh leaves them out; build/update-excluded.sh writes this list anew from what compiles."
  cat "$W/excl"; } > build/excluded.txt
echo "$(grep -c '^src/main' "$W/excl") main and $(grep -c '^src/test' "$W/excl") test files left out"
rm -rf "$W"
