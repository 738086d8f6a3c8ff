#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
  if [ -f "$tmp/classes.jar" ]; then
    (cd "$target/classes" && unzip -q -o "$tmp/classes.jar" -x 'META-INF/*')
  fi
  rm -rf "$tmp"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages com.zenlavik.cameraviewer \
  -F "$target/resources.ap_" --auto-add-overlay
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.zenlavik.camera
PROPS
