#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, packages the app's res and assets with
# Capacitor's and the AARs' into target/app.apk with Debian's aapt, makes the R classes of
# Capacitor and of the AARs (the app's R is the committed R.java), and tells Robolectric where
# the manifest and the apk are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not know <id name="..."/> in values.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$t/android-link.jar" \
    -S src/main/res -S "$cap/res" "${res[@]}" \
    -A src/main/assets -A "$cap/assets" \
    -F "$t/app.apk" -J "$t/r" -m \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=net.torverel.posindo
PROPS
