#!/bin/bash
# Unpack AARs, make their res/ digestible by Debian's aapt v1, compile all
# resources into one resources.ap_ + R.java (app package and every library
# package), and unpack the AARs' classes where javac and surefire see them.
# usage: tools/aapt.sh <project.basedir> <project.build.directory> <outputDirectory> <testOutputDirectory>
set -euo pipefail
BASE=$1; T=$2; CLASSES=$3; TEST_CLASSES=$4
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$T/aar                  # one unpacked dir per AAR
GEN=$T/generated-sources/r  # R.java files (build-helper adds this dir)
rm -rf "$AAR" "$GEN"
mkdir -p "$AAR/main" "$AAR/test" "$GEN"

# unpack $1/*.aar into $AAR/$2/<name>/ and their classes.jar (+ libs/*.jar) into $3
unpack() {
  local from=$1 kind=$2 cls=$3 f n d
  mkdir -p "$cls"
  for f in "$from"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$AAR/$kind/$n
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$cls"; fi
    done
  done
  rm -f "$cls/META-INF/MANIFEST.MF"
}
unpack "$T/aar-files" main "$CLASSES"
unpack "$T/test-aar-files" test "$TEST_CLASSES"

# aapt v1 fixes (aapt2-only syntax in AAR res):
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr name="android:x" format="y"/> -> <attr name="android:x"/>   (inside declare-styleable)
#  forward refs "@id/x" in layouts     -> "@+id/x"
find "$AAR/main" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
  s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")}{$1$2}g;
  s{(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
  s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/res/values[^/]*/};
'

RES=(-S "$BASE/src/main/res")
LIBS=()
for d in "$AAR"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then RES+=(-S "$d/res"); fi
  # a library whose R.txt is non-empty has code that reads its own R class
  if [ -s "$d/R.txt" ]; then
    LIBS+=("$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$d/AndroidManifest.xml")=$d/R.txt")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES[@]}" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" ) \
  -J "$GEN" \
  -F "$T/resources.ap_"

# R class of each library package: its R.txt symbols with the app R's values
APP_PKG=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$BASE/src/main/AndroidManifest.xml")
perl "$BASE/tools/lib-r.pl" "$GEN/${APP_PKG//.//}/R.java" "$GEN" "${LIBS[@]}"

echo "aapt.sh: $(( ${#RES[@]} / 2 )) res dirs, ${#LIBS[@]} library R classes, $(find "$GEN" -name R.java | wc -l) R.java"
