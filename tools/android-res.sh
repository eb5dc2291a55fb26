#!/bin/bash
# 1. unpacks the AARs that maven-dependency-plugin:copy-dependencies put in $AAR_FILES_DIR/{main,test}
#    into $AAR_DIR/<name>/ and unzips their classes.jar (+ libs/*.jar) into target/classes (main)
#    or target/test-classes (test-only AARs such as androidx.test:monitor): Maven itself puts no
#    AAR on a class path, and maven-dependency-plugin cannot unpack the 'aar' type.
# 2. runs Debian's aapt over src/main/res + the unpacked AARs' res/ folders:
#  - R.java for the app package and for every AAR package (--extra-packages) into $R_DIR
#  - a binary resources apk ($BUILD_DIR/resources.ap_) for Robolectric's binary resources mode
#  - $TEST_OUT/com/android/tools/test_config.properties pointing Robolectric at both
# Called by maven-antrun-plugin in generate-sources, with the environment set there.
set -euo pipefail

: "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:?}" "${AAR_FILES_DIR:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${BUILD_DIR:?}" "${MAIN_OUT:?}" "${TEST_OUT:?}" "${APP_PACKAGE:?}"
: "${JAR:=jar}"

# --- 1. AARs -> directories + classes on the class path --------------------------------------
extract() { # $1 archive, $2 destination directory  (jar xf works on any zip)
  mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1")
}
unpack_aars() { # $1 dir with *.aar, $2 class output dir
  local f name dest
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    dest="$AAR_DIR/$name"
    if [ ! -f "$dest/.unpacked" ] || [ "$f" -nt "$dest/.unpacked" ] || [ ! -f "$2/META-INF/aar-unpacked/$name" ]; then
      rm -rf "$dest"
      extract "$f" "$dest"
      for j in "$dest/classes.jar" "$dest"/libs/*.jar; do
        [ -f "$j" ] && extract "$j" "$2"
      done
      mkdir -p "$2/META-INF/aar-unpacked" && touch "$dest/.unpacked" "$2/META-INF/aar-unpacked/$name"
    fi
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
unpack_aars "$AAR_FILES_DIR/main" "$MAIN_OUT"
unpack_aars "$AAR_FILES_DIR/test" "$TEST_OUT"

if ! command -v "$AAPT" >/dev/null 2>&1; then
  echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
if [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2
  exit 1
fi

# --- 2. aapt ----------------------------------------------------------------------------------
manifest="$BASEDIR/src/main/AndroidManifest.xml"
app_res="$BASEDIR/src/main/res"
assets="$BASEDIR/src/main/assets"
apk="$BUILD_DIR/resources.ap_"

res_args=()
[ -d "$app_res" ] && res_args+=(-S "$app_res")
packages=()
# sorted for a stable order; the app's res comes first (highest priority with --auto-add-overlay)
# only the main AARs' resources; test-only AARs (androidx.test:monitor) have none
for f in $(ls "$AAR_FILES_DIR"/main/*.aar 2>/dev/null | sort); do
  aar="$AAR_DIR/$(basename "$f" .aar)"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$aar/R.txt" ] && [ -s "$aar/R.txt" ]; then
      packages+=("$pkg")
    fi
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

asset_args=()
[ -d "$assets" ] && asset_args+=(-A "$assets")

rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$BUILD_DIR"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  --custom-package "$APP_PACKAGE" \
  -J "$R_DIR" -F "$apk"
set +x

mkdir -p "$TEST_OUT/com/android/tools"
cat > "$TEST_OUT/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$apk
android_merged_manifest=$manifest
android_merged_assets=$assets
android_custom_package=$APP_PACKAGE
EOF
echo "android-res.sh: R.java for $APP_PACKAGE${extra:+:$extra} in $R_DIR; resources in $apk"
