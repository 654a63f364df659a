# Run by pom.xml in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, explodes their classes into target/classes (the test-only monitor into
# target/test-classes), builds R.java and the resources APK with Debian's aapt, and points
# Robolectric at them through test_config.properties.
set -e
cd "$(dirname "$0")"
res=()
mkdir -p target/aar target/classes target/test-classes/com/android/tools target/generated-sources/r
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    case $aar in *monitor*) classes=target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.telvitec.monthcalwidget
END
