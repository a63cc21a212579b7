#!/usr/bin/env bash
# Run by Maven (generate-sources): builds the app's resource package with Debian's aapt from
# src/main/res, Capacitor's res and each AAR's res, generates the libraries' R classes, and puts
# the classes of the AARs on the class path. Argument: Capacitor's src/main folder.
set -euo pipefail
cap=$1
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"

# aapt1 reads the framework's resources.arsc of android-all 14, not Debian's older framework-res.
unzip -qqo "$t"/android-all/android-all-*.jar resources.arsc AndroidManifest.xml -d "$t/framework"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in "$t"/libs/* "$t"/test-libs/*; do
  classes=$t/classes
  case $lib in "$t"/test-libs/*) classes=$t/test-classes ;; esac
  case $lib in
    *.jar) unzip -qqo "$lib" -d "$classes"; continue ;;
  esac
  dir=$t/aar/$(basename "$lib" .aar)
  unzip -qqo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt1 takes ids as <item type="id"/>, not aapt2's <id/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I "$t/framework" -J "$t/generated-sources/aapt" --extra-packages "$packages" -F "$t/resources.ap_"
# src/main/java/my/tangent/app/R.java is the app's R, with the same ids (res/values/public.xml).
rm "$t/generated-sources/aapt/my/tangent/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=my.tangent.app
PROPS
