#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs listed in target/aars.txt into
# target/classes, then builds R.java and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
    done
    # aapt v1 can't read some things aapt2 writes; ids must keep their names.
    for f in "$d"/res/values*/*.xml; do
        sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$f"
    done
    for f in "$d"/res/layout*/*.xml; do sed -i 's#"@id/#"@+id/#g' "$f"; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is kept in src/main/java.
    if [ "$pkg" != androidx.cardview ] && [ -f "$d/classes.jar" ] \
        && grep -qa "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar"); then
        pkgs+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.garrovan.onlive
EOF
