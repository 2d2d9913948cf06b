#!/usr/bin/env bash
# Run by Maven before the compile: unpacks the AARs that it copied to target/aar onto the class path,
# and compiles the app's and the libraries' resources with Debian's aapt into the APK that Robolectric
# reads. The libraries' R classes come from the same aapt run; the app's R.java is the committed one.
set -e
cd "$(dirname "$0")/target"
rm -rf r && mkdir -p classes r test-classes/com/android/tools
resources= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  for jar in "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d classes; done
  [ -d "$dir/res" ] || continue
  # This aapt knows neither aapt2's <id name="…"/> nor API 31's android:lStar.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
  resources="$resources -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $resources --extra-packages "${packages#:}" -F resources.apk -J r
rm -r r/com/melmebex
javac -nowarn -d classes $(find r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_custom_package=com.melmebex.autobi
END
