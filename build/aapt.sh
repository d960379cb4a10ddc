#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), after maven-dependency-plugin has
# copied every AAR under target/aar:
#  1. unpacks each AAR beside itself and puts each AAR's classes.jar (and libs/*.jar) into target/classes, so that they are on the
#     compile and test class paths;
#  2. runs Debian's aapt over src/main/res and every AAR's res/, making R for the app, for
#     com.landetor.nobiscolorimetry and for every AAR's package, and the packaged resources;
#  3. writes com/android/tools/test_config.properties, through which Robolectric finds them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

packages="com.landetor.nobiscolorimetry"
while IFS= read -r aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done < <(find "$aars" -name '*.aar')
resdirs=()
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
done < <(find "$aars" -name AndroidManifest.xml | sort)

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.landetor.nobisspectrometer
PROPS
