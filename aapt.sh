#!/bin/sh
# Run by exec-maven-plugin in generate-sources from the project dir, after
# maven-dependency-plugin has copied every AAR (any scope) to target/aar/.
# Needs Debian's aapt and android-framework-res.
set -eu
T=$PWD/target
A=$T/aar
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for f in "$A"/*.aar; do unzip -qo "$f" -d "${f%.aar}"; done

# 1. AAR classes (and jars bundled in libs/) go straight into target/classes,
#    so both javac and surefire see them.
for j in "$A"/*/classes.jar "$A"/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
done

# 2. One aapt run over app res + all AAR res: R.java for the app, re.notifica
#    and every AAR whose R.txt is non-empty, plus the binary resource package.
S=""; PKGS="re.notifica"
for d in "$A"/*/; do d=${d%/}
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$PKGS" \
  -F "$T/resources.ap_"
# src/main's Manifest.java is the app's own copy of what aapt writes here.
rm -f "$T/generated-sources/r/nl/evvevex/kvk/karaoke/Manifest.java"

# 3. Robolectric's build-system API (what AGP writes for Gradle builds).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=nl.evvevex.kvk.karaoke
PROPS
