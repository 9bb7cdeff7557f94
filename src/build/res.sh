#!/bin/bash
# Links src/main/res with the res/ of every AAR that Maven copied into target/aar, through Debian's
# aapt: R.java for the app and for each library package, the resource APK, and the config that
# Robolectric reads from the test class path. Each AAR's classes.jar goes into target/classes.
set -e
cd "$(dirname "$0")/../.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/classes $T/robolectric/com/android/tools $T/res-aar
args=(); pkgs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  [ "$d" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf $T/res-aar/$n && cp -r "$d/res" $T/res-aar/$n
    # Debian's aapt predates these AARs: framework-res 29 has no android:lStar (API 31), which
    # androidx.core 1.7+ declares; <id> tags and a format on an android: attr are newer syntax.
    find $T/res-aar/$n -name '*.xml' | xargs sed -i -E '/<attr name="android:lStar"\/>/d;
      s/android:lStar="[^"]*"//g; s/<id name=/<item type="id" name=/g;
      s/<attr format="[^"]*" name="android:/<attr name="android:/g'
    # aapt resolves no @id that a layout declares further down: declare each @+id up front
    mkdir -p $T/res-aar/$n/values
    { echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/res-aar/$n | sort -u |
        sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'; echo '</resources>'; } > $T/res-aar/$n/values/aapt_ids.xml
    args+=(-S $T/res-aar/$n)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
B=$(pwd)
cat > $T/robolectric/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
P
