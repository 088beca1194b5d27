#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR dependency to <target>/aars/*.aar.
# Args: <project.basedir> <project.build.directory> <app package> <android-all jar> <compile class path>
set -euo pipefail
BASE=$1; T=$2; PKG=$3; ANDROID_ALL=$4; CP=${5:-}
FW=/usr/share/android-framework-res/framework-res.apk

# 1. tools (Debian packages) on a fresh machine
if ! command -v aapt >/dev/null || ! command -v zip >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res zip unzip >/dev/null
fi

# 1b. android-all to compile against, less its META-INF/*.kotlin_module files (Kotlin 1.9 metadata that
#     kotlinc 1.7 reports as errors)
if [ ! -f "$T/android-all.jar" ]; then
  cp "$ANDROID_ALL" "$T/android-all.jar.tmp" && zip -qd "$T/android-all.jar.tmp" 'META-INF/*.kotlin_module'
  mv "$T/android-all.jar.tmp" "$T/android-all.jar"
fi

# 2. classes of every AAR into one directory, <target>/aar-classes (the pom puts it on the class paths).
#    Not target/classes: kotlinc 1.7 cannot resolve nested classes found in its own output directory.
mkdir -p "$T/aar-classes"
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
  aar=${f%.aar}/
  rm -rf "$aar" && unzip -qo "$f" -d "$aar"
  for j in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes"
  done
  [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ] && res+=(-S "$aar"res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done

rm -f "$T"/aar-classes/META-INF/*.kotlin_module   # androidx.test:monitor 1.8.0 carries Kotlin 1.9 metadata

# 3. one aapt run: app R + every library R (same ids) and the binary resource apk
mkdir -p "$T/generated-sources/r"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"

# 4. the stand-ins of stubs/android (Java), compiled before the app, which the Kotlin compiler reads
rm -rf "$T/stub-classes" && mkdir -p "$T/stub-classes"
if [ -d "$BASE/stubs/android" ]; then
  find "$BASE/stubs/android" -name '*.java' > "$T/stub-sources.txt"
  javac -nowarn -source 8 -target 8 -encoding UTF-8 -d "$T/stub-classes" \
    -cp "$T/aar-classes:$CP:$T/android-all.jar" @"$T/stub-sources.txt" > "$T/stub-javac.log" 2>&1 \
    || { cat "$T/stub-javac.log"; exit 1; }
fi

# 5. tell Robolectric (4.18.1 reads exactly these three keys) where the binary resources are
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
