#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin copied the resolved .aar files
# to target/aars/main and target/aars/test).
#  1. puts every AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. runs aapt (v1) over the app res + every AAR's res: R.java for the app and each library package, and the resource APK
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PACKAGE=$3; FRAMEWORK_RES=$4
# AAR file-name prefixes (space separated) built on the old support library: rewritten to androidx first
JETIFY=${5:-}
AARS_MAIN=$TARGET/aars/main
AARS_TEST=$TARGET/aars/test
GEN=$TARGET/generated-sources/aapt
RES_APK=$TARGET/resources.ap_
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract_jar() { # jar destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# unzip each copied .aar into a directory of the same name (without .aar)
for f in "$AARS_MAIN"/*.aar "$AARS_TEST"/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    src=$f
    for prefix in $JETIFY; do
      case "$(basename "$f")" in "$prefix"*)
        mkdir -p "$TARGET/aars/jetified"; src=$TARGET/aars/jetified/$(basename "$f")
        java -cp "$TARGET/jetifier/*" "$BASEDIR/build-tools/Jetify.java" "$f" "$src";;
      esac
    done
    rm -rf "$d"; extract_jar "$src" "$d"
    # aapt v1 compatibility of aapt2-era library resources:
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/> -> <attr name="android:x"/>  (v1 refuses to re-declare a framework attr's format)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -E -i \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
      #  forward references "@id/x" in layouts -> "@+id/x" (v1 wants ids defined before use)
      find "$d/res" \( -path '*/layout*' -o -path '*/xml*' -o -path '*/menu*' \) -name '*.xml' -print0 \
        | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    fi
  fi
done

for pair in "$AARS_MAIN:$TARGET/classes" "$AARS_TEST:$TARGET/test-classes"; do
  src=${pair%%:*}; dest=${pair#*:}
  [ -d "$src" ] || continue
  for aar in "$src"/*/; do
    # test-only AARs: skip those also in main (copy-dependencies' excludeScope does not drop them)
    [ "$src" = "$AARS_TEST" ] && [ -d "$AARS_MAIN/$(basename "$aar")" ] && continue
    [ -f "$aar/classes.jar" ] && extract_jar "$aar/classes.jar" "$dest"
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && extract_jar "$lib" "$dest"; done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
done

# resource dirs: app first (highest priority), then libraries; library packages for --extra-packages
RES_ARGS=(-S "$BASEDIR/src/main/res")
ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS+=(-A "$BASEDIR/src/main/assets")
PKGS=()
for aar in "$AARS_MAIN"/*/; do
  aar=${aar%/}
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then RES_ARGS+=(-S "$aar/res"); fi
  [ -d "$aar/assets" ] && ASSET_ARGS+=(-A "$aar/assets")
  pkg=$(tr '\n' ' ' < "$aar/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # an R class only for libraries that have resources (an empty R.txt means their code never references R)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && { [ -s "$aar/R.txt" ] || [ ! -f "$aar/R.txt" ]; }; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$RES_APK"
set +x

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: $(ls "$AARS_MAIN"/*.aar | wc -l) main AARs, R for $APP_PACKAGE + ${#PKGS[@]} library packages, $RES_APK"
