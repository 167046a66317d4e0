#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and compiles the
# app's resources, with the main AARs' resources, with Debian's aapt into R classes and the resource apk that Robolectric reads.
# Usage: build-res.sh AAR_DIR R_DIR CLASSES_DIR TEST_CLASSES_DIR (run by Maven from pom.xml)
set -euo pipefail
aars=$1 rdir=$2 classes=$3 testclasses=$4
root=$(cd "$(dirname "$0")" && pwd)
target=$(dirname "$aars")
mkdir -p "$rdir" "$classes" "$testclasses/com/android/tools"

res=() packages=()
for scope in main test; do
    out=$classes
    [ "$scope" = test ] && out=$testclasses
    for aar in "$aars/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.fenvabex.privacypolicy \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$rdir" -F "$target/resources.ap_"

cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
