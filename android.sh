#!/bin/sh
# The Android steps that plain Maven lacks, run by the pom in generate-sources:
# puts each AAR's classes on the class path, makes R and the resources apk with
# Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
t=$(pwd)/target
rm -rf "$t/aar-res" && mkdir -p "$t/aar-res" "$t/classes/com/android/tools" "$t/generated-sources/r"
res="-S src/main/res" pkgs=""
for aar in "$t"/aar/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|'
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "${pkgs#:}"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.lordanor.supertones
EOF
