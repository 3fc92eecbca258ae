#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the Android libraries (copied to target/libs)
# on the class path, and has Debian's aapt make their R classes and the resource apk that
# Robolectric loads, from the app's res, every library's res and Capacitor's res and assets.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/assets target/lstar target/generated-sources/r
mkdir -p target/aar target/assets target/lstar/res/values target/generated-sources/r target/classes

# Each library's classes go into target/classes; an AAR's res and package name are kept for aapt.
resources=() packages=(com.getcapacitor.android)
for lib in target/libs/*; do
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d target/classes; continue; fi
  dir=target/aar/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 does not know the <id name="x"/> tag of newer libraries.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core declares android:lStar (API 31) and the manifest names the foreground service type
# specialUse (API 34), which the framework-res of API 29 lacks: a tiny package "android" declares
# both under their real ids.
cat > target/lstar/AndroidManifest.xml <<'XML'
<manifest package="android"/>
XML
cat > target/lstar/res/values/values.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M target/lstar/AndroidManifest.xml -S target/lstar/res -F target/lstar/lstar.apk

cp -r src/main/assets/. target/assets/
cp "$capacitor/assets/native-bridge.js" target/assets/
packages_list=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -S "$capacitor/res" \
  -I target/lstar/lstar.apk -I "$framework" --extra-packages "$packages_list" \
  -A target/assets -J target/generated-sources/r -F target/resources.apk 2> target/aapt.log \
  || { cat target/aapt.log; exit 1; }
# The app's own R.java is committed, with its ids pinned by res/values/public.xml.
rm target/generated-sources/r/ke/co/suds/counter/R.java
