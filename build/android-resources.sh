#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources); not meant to be run by hand.
#
#  1. unpacks every AAR named in the class-path lists that maven-dependency-plugin wrote (phase initialize)
#     and fixes their classes for the JVM (build/FixClasses.java: support-library names -> AndroidX names, as
#     Jetifier does; Java 7 classes without stack map frames -> version 50)
#  2. puts each AAR's classes.jar (+ libs/*.jar) on the class paths: main AARs are unzipped into
#     target/classes, test-only AARs (androidx.test:monitor, ...) into target/test-classes
#     (kotlinc therefore writes to target/kotlin-classes, see pom.xml)
#  3. links the app's res/ with every AAR's res/ with Debian's aapt (v1) into one resource APK
#     (target/android/resources.ap_) and R.java of the app package; then writes R.java of every library
#     package from the library's R.txt with the ids of the linked table (target/android/R.txt)
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode;
#     Robolectric 4.18 reads android_merged_manifest, android_resource_apk, android_custom_package)
#
#  5. writes R.java of the app's other packages that the code imports R from, each with the app's whole table
#
# usage: android-resources.sh <basedir> <build dir> <app package> <other R packages, comma-separated> [framework-res.apk]
set -euo pipefail

BASEDIR=$1
TARGET=$2
APP_PACKAGE=$3
IFS=, read -r -a APP_R_PACKAGES <<< "$4"
FRAMEWORK_RES=${5:-/usr/share/android-framework-res/framework-res.apk}

OUT=$TARGET/android
AAR_DIR=$OUT/aar
GEN=$TARGET/generated-sources/android-r
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
JETIFY_MAP=$BASEDIR/build/jetify-map.txt
KP=$TARGET/kotlin-plugins   # ASM, copied there by maven-dependency-plugin (pom.xml)
ASM_CP=${ASM_CP:-$KP/asm.jar:$KP/asm-tree.jar:$KP/asm-commons.jar}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-resources.sh: '$tool' not found; apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-resources.sh: $FRAMEWORK_RES missing; apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$AAR_DIR" "$TARGET/classes" "$TARGET/test-classes"

# AARs in class-path order (a pre-order walk of the dependency tree)
aars_of() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN_AARS < <(aars_of "$OUT/classpath-main.txt")
mapfile -t ALL_AARS < <(aars_of "$OUT/classpath-test.txt")

is_main() { local a; for a in "${MAIN_AARS[@]}"; do [ "$a" = "$1" ] && return 0; done; return 1; }

# aapt (v1) rejects two things that AGP's aapt2 accepts in AAR values:
#   <id name="x"/>                         -> <item type="id" name="x"/>
#   <attr format="dimension" name="android:translationX"/> inside a declare-styleable
#                                          -> <attr name="android:translationX"/> (no re-definition)
sanitize_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
}

# aapt (v1) cannot resolve "@id/x" when "@+id/x" comes later in the same file (aapt2 can);
# declaring every "@+id/" name of the XML files up front as a values resource fixes that.
# usage: declare_ids <res dir> <values file to write>
declare_ids() {
  local res=$1 out=$2 declared ids
  [ -d "$res" ] || return 0
  declared=$( (find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r grep -hoE '<item [^>]*type="id"[^>]*>' || true) \
              | sed -E 's/.*name="([^"]*)".*/\1/' | sort -u)
  ids=$( (find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r grep -hoE '@\+id/[A-Za-z0-9_.]+' || true) \
         | sed 's#@+id/##' | sort -u)
  ids=$(comm -23 <(echo "$ids") <(echo "$declared") | grep . || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$(dirname "$out")"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
    echo '</resources>'; } > "$out"
}

FIX=()  # class jars of freshly unpacked AARs
unpack() { # <aar> (sets $dir to its folder)
  local aar=$1 jar
  dir="$AAR_DIR/$(basename "$1" .aar)"
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ] || [ "$JETIFY_MAP" -nt "$dir/.unpacked" ] \
     || [ "$BASEDIR/build/FixClasses.java" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    sanitize_res "$dir/res"
    declare_ids "$dir/res" "$dir/res/values/aapt1-ids.xml"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && FIX+=("$jar")
    done
  fi
  return 0
}

RES_ARGS=()
EXTRA_PACKAGES=()
LIB_RTXT=()
for aar in "${ALL_AARS[@]}"; do unpack "$aar"; done
# class fixes for the JVM (build/FixClasses.java), once per unpacking: support-library names of pre-AndroidX
# libraries -> AndroidX names, as Jetifier would; Java 7 classes shrunk without stack map frames -> version 50
if [ ${#FIX[@]} -gt 0 ]; then
  java -cp "$ASM_CP" "$BASEDIR/build/FixClasses.java" "$JETIFY_MAP" "${FIX[@]}"
fi
for aar in "${ALL_AARS[@]}"; do touch "$AAR_DIR/$(basename "$aar" .aar)/.unpacked"; done
# classes: unzipped in reverse class-path order, so that for a class found in two AARs the one nearer the
# front of the class path is written last and wins (as it would on a class path)
for (( n = ${#ALL_AARS[@]} - 1; n >= 0; n-- )); do
  aar=${ALL_AARS[$n]}
  dir=$AAR_DIR/$(basename "$aar" .aar)
  if is_main "$aar"; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
done

# resources and R packages of the main AARs, in class-path order
for aar in "${MAIN_AARS[@]}"; do
  dir=$AAR_DIR/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  # an R class is needed for every library whose code may read its R (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && { EXTRA_PACKAGES+=("$pkg"); LIB_RTXT+=("$dir/R.txt"); }
  fi
done

rm -rf "$GEN" "$OUT/app-ids"; mkdir -p "$GEN"
declare_ids "$APP_RES" "$OUT/app-ids/values/ids.xml"
[ -d "$OUT/app-ids" ] && RES_ARGS=(-S "$OUT/app-ids" "${RES_ARGS[@]}")
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

# -S: the first folder wins for a resource defined twice, so the app's res/ comes first
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# R classes of the libraries: like AGP, each holds only the symbols of its own R.txt, with the ids that
# aapt gave them in the app's table (target/android/R.txt). (aapt's --extra-packages would write the full
# table into each of ~30 packages: 60 MB of Java, +10 s of javac.)
i=0
for pkg in "${EXTRA_PACKAGES[@]}"; do
  rdir="$GEN/${pkg//.//}"; mkdir -p "$rdir"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; arr[key] = ($1 == "int[]"); next }
    { key = $2 " " $3
      if (!(key in val)) { missing++; if (missing <= 3) miss = miss " " key; next }
      if (!($2 in seen)) { seen[$2] = 1; types[++n] = $2 }
      if (arr[key]) { v = val[key]; gsub(/[{}]/, "", v); body[$2] = body[$2] "    public static final int[] " $3 " = {" v "};\n" }
      else body[$2] = body[$2] "    public static final int " $3 " = " val[key] ";\n" }
    END {
      printf "/* generated by build/android-resources.sh */\npackage %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (k = 1; k <= n; k++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", types[k], types[k], body[types[k]]
      print "}"
      if (missing) printf "android-resources.sh: WARNING %s: %d symbols of R.txt not in the linked table:%s ...\n", pkg, missing, miss > "/dev/stderr" }' "$OUT/R.txt" "${LIB_RTXT[$i]}" > "$rdir/R.java"
  i=$((i + 1))
done

# the app's own packages that import R: the app's table under each package name
for pkg in "${APP_R_PACKAGES[@]}"; do
  rdir="$GEN/${pkg//.//}"; mkdir -p "$rdir"
  sed "s/^package .*;/package $pkg;/" "$GEN/${APP_PACKAGE//.//}/R.java" > "$rdir/R.java"
done

# Robolectric reads this from the test class path (binary resources mode)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$APP_ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-resources.sh: ${#ALL_AARS[@]} AARs, ${#EXTRA_PACKAGES[@]} library R packages, resources in $OUT/resources.ap_"
