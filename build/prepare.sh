#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven can neither resolve the AndroidX graph nor put an AAR on
# a class path, so: fetch each library of build/libraries.txt alone, unpack its classes into
# target/classes, and make the R classes of the app and of every library with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes"

if [ ! -f "$T/libs/.done" ] || [ build/libraries.txt -nt "$T/libs/.done" ]; then
  rm -rf "$T/libs" "$T/aar"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    grep -v '^#' build/libraries.txt | while IFS=: read -r g a v type; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > "$T/libs-pom.xml"
  mvn -q -B -f "$T/libs-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$T/libs"
  for f in "$T"/libs/*; do
    case "$f" in
      *.jar) unzip -qq -o "$f" -d "$T/classes" ;;
      *.aar)
        d="$T/aar/$(basename "$f" .aar)"
        mkdir -p "$d" && unzip -qq -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$T/classes"
        if [ -d "$d/res" ]; then
          # aapt knows the framework up to API 29: drop newer qualifiers and attributes, and write
          # aapt2's short id form in the long one.
          find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
          find "$d/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##' \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
        fi ;;
    esac
  done
  rm -rf "$T/classes/META-INF/versions" "$T/classes/module-info.class"
  touch "$T/libs/.done"
fi

res=() pkgs=()
for d in "$T"/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/r-gen" && mkdir -p "$T/r-gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/r-gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
# The attribute dropped above still has its index in androidx.core's compiled code.
lstar=$(awk '$3 == "ColorStateListItem_android_lStar" { print $4 }' "$T"/aar/core-1.*/R.txt)
sed -i "s#public static final class styleable {#&\n public static final int ColorStateListItem_android_lStar=$lstar;#" \
  "$T/r-gen/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r-gen" -name R.java)
