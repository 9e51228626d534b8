#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support libraries' AARs onto the class
# path, makes R with Debian's aapt, and writes the file through which Robolectric finds the
# app's resources. Usage: aapt.sh TARGET_DIR APP_PACKAGE
set -e
T=$1; S=(); P=()
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$T"/aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
  case $f in
    */androidx.test.*) out=$T/test-classes ;;
    *) out=$T/classes
       if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
       P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")") ;;
  esac
  if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF); fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$2" \
  > "$T/test-classes/com/android/tools/test_config.properties"
