#!/bin/bash
# Called by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes where javac and the tests see them (target/classes), and compiles the app's res with
# theirs in one aapt call: R for the app and each library package, and target/resources.ap_,
# which Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=()
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/classes; fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES+=(-S "$d/res"); fi
done
PACKAGES=android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui
PACKAGES=$PACKAGES:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.v7.cardview
PACKAGES=$PACKAGES:android.support.transition:android.support.graphics.drawable:android.support.fragment
PACKAGES=$PACKAGES:android.support.drawerlayout
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $PACKAGES -F $T/resources.ap_
