#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after copy-dependencies has put the AARs in
# target/aar: puts each AAR's classes in target/classes (on the compile and test class paths),
# runs Debian's aapt over the app's res and the AARs' res to write com.example.amlichvn.R,
# androidx.preference.R and the resource APK, and tells Robolectric where the manifest and APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id" name="x"/> where newer AARs write <id name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/aapt" \
    --extra-packages androidx.preference -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.example.amlichvn
PROPS
