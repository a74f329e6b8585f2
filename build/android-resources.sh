#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource apk with Debian's aapt.
# Run by Maven at generate-sources, after the AARs are copied to target/aars and target/test-aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

# Unpacks one AAR: its classes (and libs/*.jar) into $2; prints its res folder when it has one.
unpack() {
  local aar=$1 into=$2 d
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$into"
  done
  rm -f "$into/META-INF/MANIFEST.MF" "$into/module-info.class"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then echo "$d"; fi
}

res_args=(); packages=()
for aar in "$T"/aars/*.aar; do
  d=$(unpack "$aar" "$T/classes")
  [ -n "$d" ] || continue
  # aapt v1 rejects the short id form and core's API 31 attribute.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  res_args+=(-S "$d/res")
  case "$pkg" in com.sytezo.frameworks|androidx.wear.input) ;; *) packages+=("$pkg") ;; esac
done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# core's code reads the lStar attribute under its android: name too.
core_r=$T/generated-sources/r/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i -E 's#^(\s*)public static int ColorStateListItem_lStar=(.*)$#&\n\1public static int ColorStateListItem_android_lStar=\2#' "$core_r"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.sytezo.scoreswidget
EOF
