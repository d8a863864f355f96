#!/usr/bin/env bash
# Unzips each AAR's classes into target/classes, compiles the app's and the AARs' resources with
# Debian's aapt into the resource package Robolectric reads, and writes the library R classes
# (compiled by this module) and Robolectric's test_config.properties.
set -euo pipefail
t=$PWD/target app=$PWD/../app/src/main
rm -rf "$t/aar" "$t/r" && mkdir -p "$t/aar" "$t/r" "$t/classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is kept as written; its ids are fixed by res/values/public.xml
rm "$t/r/com/daldezo/facepage/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$app/assets
android_custom_package=com.daldezo.facepage
P
