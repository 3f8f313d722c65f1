#!/bin/bash
# Compiles app + library resources with aapt v1: R sources, resources.ap_ and Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aapt/res $t/generated-sources/r; mkdir -p $t/aapt/res $t/generated-sources/r $t/test-classes/com/android/tools
aapt dump resources $fw | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $t/aapt/known-attrs
args=() pkgs=()
for aar in $t/aar/main/*.aar; do
  x=$t/aar/x/$(basename "$aar" .aar)
  if [ -d "$x/res" ]; then cp -r "$x/res" $t/aapt/res/${x##*/}; args+=(-S $t/aapt/res/${x##*/}); fi
  if [ -s "$x/R.txt" ]; then pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")); fi
done
find $t/aapt/res -name '*.xml' -print0 | xargs -0 -r env K=$t/aapt/known-attrs perl -0pi -e '
  BEGIN { open(K, $ENV{K}); %k = map { chomp; ($_, 1) } <K>; close K }
  s/<id name=/<item type="id" name=/g;
  s/<attr name="android:(\w+)"\s*\/>\s*/$k{$1} ? $& : ""/ge;
  s/<item name="android:(\w+)">.*?<\/item>\s*/$k{$1} ? $& : ""/gse;
  s/\s+android:(\w+)="[^"]*"/$k{$1} ? $& : ""/ge;'
# Android 10's framework-res predates the "microphone" service type; aapt gets the manifest without it.
perl -pe 's/android:foregroundServiceType="microphone\|/android:foregroundServiceType="/' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I $fw -J $t/generated-sources/r --extra-packages "$extra" -F $t/aapt/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.caldenor.galloper
P
