#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml): Maven puts no AAR on a class path, so
# each AAR's classes.jar is unpacked into target/classes (test-scoped ones into target/test-classes);
# then Debian's aapt compiles the app's and the AARs' resources into R.java and a resources apk,
# and Robolectric is told where that apk and the manifest lie (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
main=$(tr ':' ' ' < "$t/aars-main.txt")
res=(-S src/main/res)
pkgs=()
for aar in $(tr ':' ' ' < "$t/aars-test.txt"); do
    d=$t/aars/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    out=$t/test-classes
    case " $main " in *" $aar "*)
        out=$t/classes
        if [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        fi;;
    esac
    mkdir -p "$out"
    if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar"); fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
