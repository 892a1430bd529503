#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars, puts their classes on the class path (target/classes),
# links res/ with Debian's aapt into R classes and a resource apk, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/unpacked $T/classes $T/test-libs $T/generated-sources/r $T/test-libs/com/android/tools
pkgs="aicut:app.resources"
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../aars/$name.aar")
    if [ -f "$dir/classes.jar" ]; then
      case "$name" in
        monitor-*) dest=$T/test-libs ;;
        *) dest=$T/classes ;;
      esac
      (cd "$dest" && jar xf "$OLDPWD/$dir/classes.jar" && rm -rf META-INF)
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-libs/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.km.animeapp
PROPS
