#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that dependency:copy-dependencies
# left in target/aar and target/aar-test, has Debian's aapt compile the app's resources into R and
# resources.ap_, and makes the portal stand-in's certificate. Run by the pom; arguments: main | test.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target

unpack() { # $1: folder of AARs, $2: class output folder; prints each AAR's res folder and package
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qq -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}

case "$1" in
main)
    res=() packages=com.cyrotix
    while read -r dir package; do
        res+=(-S "$dir") packages+=":$package"
    done < <(unpack $target/aar $target/classes)
    mkdir -p $target/generated-sources/r $target/android
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
        -J $target/generated-sources/r --extra-packages "$packages" \
        -F $target/android/resources.ap_
    ;;
test)
    unpack $target/aar-test $target/test-classes > /dev/null
    mkdir -p $target/test-classes/com/android/tools $target/portal
    root=$(pwd)
    cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/android/resources.ap_
android_custom_package=com.cyrotix.mivo
PROPS
    if [ ! -f $target/portal/truststore.p12 ]; then
        keytool -genkeypair -keystore $target/portal/portal.p12 -storepass changeit -alias portal \
            -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.example \
            -ext SAN=dns:portal.example,dns:www.portal.example 2> /dev/null
        keytool -exportcert -keystore $target/portal/portal.p12 -storepass changeit -alias portal \
            -file $target/portal/portal.cer 2> /dev/null
        keytool -importcert -noprompt -keystore $target/portal/truststore.p12 -storepass changeit \
            -alias portal -file $target/portal/portal.cer 2> /dev/null
    fi
    ;;
esac
