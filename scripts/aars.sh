#!/bin/bash
# Unpacks the aars that maven-dependency-plugin copied into target/aars: their classes go into
# target/classes; aapt runs once over src/main/res plus every aar's res, making R for the app and
# each library package, and target/resources.ap_ for Robolectric; the app's and the aars' assets
# are merged into target/merged-assets.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aars-x $T/generated-sources/r
rm -rf $T/merged-assets; mkdir -p $T/merged-assets
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars-x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
        for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
        touch "$dir"
    fi
    case "$name" in androidx.*) continue;; esac
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/merged-assets/
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
        [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A $T/merged-assets -J $T/generated-sources/r ${EXTRA:+--extra-packages $EXTRA} -F $T/resources.ap_
