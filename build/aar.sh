#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that the dependency plugin copied
# (target/aar/main and target/aar/test), puts the classes of the app's AARs into target/classes
# and those of the test AARs into target/aar/classes-test, and runs Debian's aapt once to make R
# for the app and every library package and the binary resources apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aar/x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$aar/classes-test/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$aar/classes-test
    for f in "$aar/$scope"/*.aar; do
        [ -e "$f" ] || continue
        d=$aar/x/$scope/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -q -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
        if [ "$scope" = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$aar/resources.ap_" \
    --extra-packages "$extra"
cat > "$aar/classes-test/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$aar/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=dk.alvivia.cirk
PROPS
