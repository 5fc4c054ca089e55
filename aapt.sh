#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into the class dirs, res/ for aapt),
# makes R for the app and every library package with Debian's aapt, and tells Robolectric where
# the manifest and the resource package are.
set -e
base=$1; target=$2
rm -rf "$target/aarx"
mkdir -p "$target/aarx" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aarx/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    out="$target/classes"
    case "$aar" in "$target"/aar/test/*) out="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$target/app.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
