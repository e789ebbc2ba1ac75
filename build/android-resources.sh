#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (test-only ones to the test classes), puts their classes on the class paths,
# compiles the app's and the libraries' resources with Debian's aapt (v1) against framework-res,
# compiles the library R classes and writes BuildConfig. Run by Maven from the project root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/gen $T/generated-sources/buildconfig/com/dalsanex/ev_charger

# BuildConfig: only what the code reads.
cat > $T/generated-sources/buildconfig/com/dalsanex/ev_charger/BuildConfig.java <<'JAVA'
package com.dalsanex.ev_charger;

/** Build constants, as an Android build generates them. */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
JAVA

[ -f $T/resources.ap_ ] && [ $T/resources.ap_ -nt pom.xml ] \
  && [ -z "$(find src/main/res src/main/AndroidManifest.xml build -newer $T/resources.ap_ | head -1)" ] && exit 0

unpack() { # $1: folder of AARs, $2: classes folder
  for aar in "$1"/*.aar; do
    if [ "$1" != $T/aar-main ] && [ -f $T/aar-main/$(basename "$aar") ]; then continue; fi
    local d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack $T/aar-main $T/classes
unpack $T/aar-test $T/test-classes

# Library resources that aapt v1 rejects, rewritten into forms it reads.
for d in $T/aar/*/res; do
  rm -rf "$d"/*-v3[1-7] "$d"/*-v3[1-7]-*
  find "$d" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<(font|macro) name="([^"]*)"([^>]*)>([^<]*)</(font|macro)>#<item type="\1" name="\2"\3>\4</item>#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's#"@id/#"@+id/#g' \
    -e 's# android:lStar="[^"]*"##g'
done

res_args=(); packages=()
for d in $T/aar/*; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# The merged manifest: aapt's API 29 framework-res lacks dataExtractionRules (31) and localeConfig (33).
sed -E 's# android:(dataExtractionRules|localeConfig)="[^"]*"##' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/gen --extra-packages "$extra"
# R.java in src/main/java stays the app's only R.
rm -f $T/gen/com/dalsanex/ev_charger/R.java
find $T/gen -name R.java > $T/gen/sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen/sources.txt
