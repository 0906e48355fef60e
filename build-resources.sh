#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res for aapt),
# then lets Debian's aapt make R.java and the resource apk that Robolectric reads.
set -eo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ]; then res_args+=(-A "$dir/assets"); fi
done

packages=android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v4:android.support.compat
packages=$packages:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat
packages=$packages:android.support.graphics.drawable:android.support.graphics.drawable.animated
packages=$packages:com.balysv.materialripple:com.wdullaer.materialdatetimepicker

aapt package -f -m --auto-add-overlay -I "$framework" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
# The <permission> in the manifest makes aapt write a Manifest.java per package; the app has its own.
find "$target/generated-sources/r" -name Manifest.java -delete

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalranor
PROPS
