#!/usr/bin/env bash
# Called by the pom (generate-sources). Usage: aar.sh <basedir> <targetdir>
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/<scope>/
#  2. puts their classes.jar (+ libs/*.jar) contents into target/classes (compile/runtime scope) or target/test-classes (test scope)
#  3. runs Debian's aapt: R.java for the app package and every AAR package (same ids), resources.ap_ for Robolectric
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1; tgt=$2; files=$tgt/aar-files; aar=$tgt/aar
ANDROID_JAR=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null || { echo "need: apt-get install -y aapt unzip" >&2; exit 1; }
stamp=$tgt/aar.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$files" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  rm -rf "$aar"
  for scope in compile runtime provided test; do
    [ -d "$files/$scope" ] || continue
    case $scope in test) cls=$tgt/test-classes;; *) cls=$tgt/classes;; esac
    mkdir -p "$cls"
    for f in "$files/$scope"/*.aar; do
      d=$aar/$scope/$(basename "$f" .aar); mkdir -p "$d"
      unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
      # aapt (v1) does not know the aapt2-only <id name=".."/> tag
      # and Debian's framework-res.apk (API 29) has no android:lStar (androidx.core's ColorStateListItem): drop that one styleable entry
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##g' {} +
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$cls" 2>/dev/null || true
      done
    done
  done
  touch "$stamp"
fi
manifest=$base/src/main/AndroidManifest.xml
# resources.ap_ only serves Robolectric: compile src/test/AndroidManifest.xml into it when present (test activities)
testmf=$base/src/test/AndroidManifest.xml; [ -f "$testmf" ] || testmf=$manifest
out=$tgt/generated-sources/r; mkdir -p "$out"
pkgs=(); resargs=()
[ -d "$base/src/main/res" ] && resargs+=(-S "$base/src/main/res")
for d in "$aar"/*/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$testmf" "${resargs[@]}" -I "$ANDROID_JAR" \
  -J "$out" -F "$tgt/resources.ap_" --extra-packages "$extra"
mkdir -p "$tgt/test-classes/com/android/tools" "$tgt/assets"
cat > "$tgt/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$testmf
android_resource_apk=$tgt/resources.ap_
android_merged_assets=$tgt/assets
android_custom_package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
PROPS
