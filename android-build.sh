#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks
# every AAR that maven-dependency-plugin copied to target/aar/<scope>/: its classes.jar and libs
# go into target/classes (target/test-classes for test-scope AARs). Debian's aapt then links the
# project's resources with the AARs' into the R classes and target/resources.ap_, and
# test_config.properties tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$PWD/src/main/AndroidManifest.xml

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$PWD/src/main/res")
packages=()
for aar in "$target"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  classes=$target/classes
  if [ "$scope" = test ]; then classes=$target/test-classes; fi
  for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd "$classes" && jar xf "$lib"); fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read aapt2's <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
PROPS
