#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aars/{main,test}/*.aar. Maven cannot put an AAR on a class path, so:
#   1. unpack every AAR to target/aar/<scope>/<name>/ and merge its classes.jar (and libs/*.jar)
#      into target/classes (main) or target/test-classes (test), which ARE on the class paths;
#   2. compile the app's res/ plus the main AARs' res/ with Debian's aapt (v1) into
#      target/android/resources.ap_ and R.java files (app package + every AAR package that has
#      an R.txt) under target/generated-sources/aapt.
# Usage: android-prepare.sh <basedir> <target dir> <framework-res.apk> [<java source dir>]
set -euo pipefail

base=$1
target=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}
java_src=${4:-$base/src/main/java}
manifest=$base/src/main/AndroidManifest.xml
app_res=$base/src/main/res
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/aapt
out=$target/android

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "no $framework: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen" "$out"
mkdir -p "$work" "$gen" "$out" "$target/classes" "$target/test-classes"

res_dirs=()
packages=()
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    [ "$scope" = main ] || continue   # test AARs' resources are not needed
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
      # aapt 1 predates two things AARs now contain:
      #  - the <id name="x"/> short form (aapt2 only)      -> <item name="x" type="id"/>
      #  - android:lStar (API 31), absent from API 29's framework-res.apk -> dropped
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then   # this library's classes use its own R class
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
  done
done

# Manifest for the resource apk Robolectric loads (it resolves activities from the apk's binary
# manifest, not from android_merged_manifest): the app manifest + the <activity> that
# androidx.compose.ui:ui-test-manifest declares (androidx.activity.ComponentActivity, which
# createComposeRule() launches), as AGP's manifest merger would add for a debug build.
test_manifest=$out/test-manifest/AndroidManifest.xml   # aapt wants that file name
mkdir -p "$out/test-manifest"
ui_test_manifest=$work/test/androidx.compose.ui.ui-test-manifest/AndroidManifest.xml
extra_activities=""
[ -f "$ui_test_manifest" ] && extra_activities=$(sed -n '/<activity/,/>/p' "$ui_test_manifest")
awk -v add="$extra_activities" '/<\/application>/ && add != "" { print add } { print }' "$manifest" > "$test_manifest"
# aapt 1 links against API 29, which lacks android:dataExtractionRules (31) and the
# foregroundServiceType "specialUse" (34): the copy it compiles goes without them.
sed -i -E -e 's#android:dataExtractionRules="[^"]*"##' -e 's#android:foregroundServiceType="specialUse"##' "$test_manifest"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$test_manifest" -S "$app_res" "${res_dirs[@]}" \
  -I "$framework" -A "$base/src/main/assets" \
  -J "$gen" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

# An app that keeps a hand-written R.java (ids pinned with res/values/public.xml) keeps it:
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
if [ -f "$java_src/${app_pkg//.//}/R.java" ]; then
  rm -f "$gen/${app_pkg//.//}/R.java"
fi
echo "android-prepare: $(find "$work" -name classes.jar | wc -l) classes.jar merged," \
     "${#packages[@]} library R classes, $(du -k "$out/resources.ap_" | cut -f1) KiB resources.ap_"

# Kotlin sources: a linked copy of src/main/java.
ksrc=$target/kotlin-src
rm -rf "$ksrc"; mkdir -p "$ksrc"
cp -rs "$java_src/." "$ksrc/"
