#!/usr/bin/env bash
# prepare-android.sh BASEDIR -- called by the pom (generate-sources).
# 1. fetches android-deps.txt (group:artifact:version[:aar], no transitives) to target/aars
#    via a throwaway pom and a nested mvn dependency:copy
# 2. unpacks their classes (jar, or classes.jar + libs/*.jar of an aar) into target/classes
# 3. builds one resources.ap_ (aapt v1, app + all AAR res) and compiles the R classes of the
#    AAR packages (same ids; the app's own R is in src/main/java, and it has no res/ of its own)
# 4. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE="$1"; T="$BASE/target"; FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aars" "$T/aar-x" "$T/gen-r"; mkdir -p "$T/fetch" "$T/aar-x" "$T/gen-r" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
{ echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version>
<configuration><outputDirectory>$T/aars</outputDirectory><artifactItems>"
  while IFS=: read -r g a v type; do
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type></artifactItem>"
  done < "$BASE/android-deps.txt"
  echo "</artifactItems></configuration></plugin></plugins></build></project>"
} > "$T/fetch/pom.xml"
mvn -q -f "$T/fetch/pom.xml" dependency:copy
for jar in "$T"/aars/*.jar; do unzip -q -o "$jar" -d "$T/classes"; done
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk from Debian is API 29: drop references to newer attrs (lStar is API 31)
    grep -rlE 'android:lStar' "$d/res" | xargs -r sed -i -E '/android:lStar/d' || true
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>
    grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
    RES+=(-S "$d/res")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/gen-r" --extra-packages "$EXTRA"
rm -f "$T/gen-r/${APP_PKG//.//}/R.java"
find "$T/gen-r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$T/r-sources.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
