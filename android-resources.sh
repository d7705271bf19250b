#!/usr/bin/env bash
# Run by Maven at generate-sources, after it copied the AARs to target/aars/{main,test}:
# unpacks each AAR, puts its jars' classes on the class path (test AARs on the test class path
# only), and links the app's and the libraries' resources with aapt into target/resources.ap_
# and the R classes, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
packages=()
resources=()
for scope in main test; do
    classes=$target/classes
    if [ "$scope" = test ]; then
        classes=$target/test-classes
    fi
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                (cd "$classes" && jar xf "$jar")
            fi
        done
        if [ "$scope" = main ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
            if [ -d "$dir/res" ]; then
                resources+=(-S "$dir/res")
            fi
        fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$target/test-classes/com/android/tools/test_config.properties"
