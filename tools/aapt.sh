#!/usr/bin/env bash
# Compiles the app's resources with every AAR's resources (unpacked by android-libs) into
# target/resources.ap_, writes R for the app and each library, and the test config that
# points Robolectric at them.
set -euo pipefail
base=$1 target=$2
libs=$base/android-libs/target/aar-res
[ -d "$libs" ] || { echo "aapt.sh: build android-libs first (mvn -f android-libs install)" >&2; exit 1; }
args=() pkgs=()
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# Debian's framework-res (API 29) lacks the API 34 "specialUse" service type: aapt gets a copy
# without it, while Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --custom-package com.melnozo.mymobilesecurity \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.melnozo.mymobilesecurity
PROPS
