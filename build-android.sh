#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor's Android library from npm, puts the AARs'
# classes into target/classes and compiles all resources with Debian's aapt into target/app.apk,
# writing the R classes to target/gen beside Capacitor's sources.
set -euo pipefail
t=target
cap=$t/capacitor-android/package/capacitor/src/main
if [ ! -d $cap ]; then
    mkdir -p $t/capacitor-android
    (cd $t/capacitor-android && npm pack -q @capacitor/android@6.2.1 && tar xzf capacitor-android-6.2.1.tgz)
fi
rm -rf $t/gen && mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
cp -r $cap/java/. $t/gen/
res=(-S src/main/res -S $cap/res)
pkgs=
for f in $t/aar/*.aar; do
    a=${f%.aar}
    rm -rf $a && unzip -qo $f -d $a
    [ -f $a/classes.jar ] && unzip -qo $a/classes.jar -d $t/classes
    if [ -d $a/res ]; then
        # aapt v1 does not take the <id name="..."/> shorthand
        find $a/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S $a/res)
    fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
    -F $t/app.apk -J $t/gen --custom-package com.getcapacitor.android --extra-packages ${pkgs#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
