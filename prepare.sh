#!/usr/bin/env bash
# Unpacks the libraries that Maven copied into target/, compiles the resources with Debian's aapt
# into target/elcabo.ap_ and tells Robolectric where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r tmp classes test-classes/com/android/tools
for lib in libs/* test-libs/*; do
  out=classes; [[ $lib == test-* ]] && out=test-classes
  name=$(basename "${lib%.*}")
  if [[ $lib == *.aar ]]; then
    unzip -qo "$lib" -d "aar/$name"
    lib=aar/$name/classes.jar
  fi
  unzip -qo "$lib" -d $out
done
# aapt 10 reads neither the short <id name=".."/> nor core's API 31 attribute android:lStar.
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' aar/*/res/values/values.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(printf -- '-S %s ' aar/*/res) -I /usr/share/android-framework-res/framework-res.apk \
  -J r --extra-packages "$packages" -F elcabo.ap_
# The app's own R is src/main/java/com/dradarix/elcabo/R.java; public.xml gives it the same ids.
rm r/com/dradarix/elcabo/R.java
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dradarix.elcabo\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/elcabo.ap_" > test-classes/com/android/tools/test_config.properties
