#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that the pom copied into target/ on
# the class path, and links the app's resources with theirs through Debian's aapt, which writes R,
# the libraries' R classes and the resource table that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=(-S ../src/main/res)
packages=
for file in test-aars/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "aar/$name"
    out=test-classes
    [ -f "aars/$name.aar" ] && out=classes
    [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d "$out"
    if [ -d "aar/$name/res" ]; then
        res+=(-S "aar/$name/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.solridor.wifi.password
EOF
