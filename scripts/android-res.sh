#!/bin/sh
# Android resources for the Maven build (called by the pom in generate-sources, from the project root).
# 1. Unpacks the AARs that maven-dependency-plugin copied (target/aar-files: compile/runtime scope,
#    target/aar-files-test: test scope) into one folder each under target/aar and target/aar-test.
# 2. Links src/main/res with every AAR's res/ using Debian's aapt against framework-res.apk (API 29):
#    R.java for the app package and for each library package that has resources (target/android/gen),
#    and the resource APK that Robolectric loads (target/android/resources.ap_).
set -eu
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAR=${JAR:-jar}
ROOT=$(pwd)

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
    echo "android-res.sh: needs $AAPT and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
    exit 1
fi

unpack() { # $1: folder of .aar files, $2: folder to unpack them into, one subfolder each
    rm -rf "$2"
    mkdir -p "$2"
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d="$2/$(basename "$f" .aar)"
        mkdir -p "$d"
        if command -v unzip >/dev/null 2>&1; then
            unzip -qo "$f" -d "$d"
        else
            (cd "$d" && "$JAR" xf "$ROOT/$f")
        fi
    done
}
unpack target/aar-files target/aar
unpack target/aar-files-test target/aar-test

# aapt (v1) rejects three things that AARs built with aapt2 contain: <id name=".."/> tags,
# declare-styleable entries that give a format to an android: attribute, and references to an id
# (@id/x) that is declared only further on. Rewrite them.
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="\(android:[^"]*\)" */>#<attr name="\1"/>#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*" */>#<attr name="\1"/>#g' {} +
find target/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#"@id/#"@+id/#g' {} +

OUT=target/android
rm -rf "$OUT"
mkdir -p "$OUT/gen" "$OUT/assets"

res_args=""
packages=""
for dir in target/aar/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ]; then
        res_args="$res_args -S $dir/res"
    fi
    # A library whose R.txt lists resources gets its own R class (its code refers to it).
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# -S order is precedence order: the app first, then the libraries (no library overrides
# another's resource in the current set). --auto-add-overlay lets the later folders add resources.
# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res $res_args \
    -I "$FRAMEWORK" \
    --extra-packages "${packages#:}" \
    -J "$OUT/gen" \
    -F "$OUT/resources.ap_"
