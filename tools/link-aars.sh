#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, links their resources with the app's
# manifest through Debian's aapt into target/resources.ap_ and the R sources, and tells
# Robolectric where the manifest and that APK are.
set -euo pipefail
target=$1 frameworkRes=$2
manifest=$(cd "$(dirname "$0")/.." && pwd)/src/main/AndroidManifest.xml
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resArgs=() packages=()
for aar in "$target"/aars/*/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="..."/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resArgs+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f --auto-add-overlay -M "$manifest" -I "$frameworkRes" "${resArgs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.draterix.remote
PROPS
