#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs' classes into the class output, and has
# Debian's aapt make R (for the app and each AAR that reads its own R) and the resource package
# that Robolectric loads.
# usage: resources.sh BASEDIR AAR_DIR CLASSES_DIR R_DIR RES_APK EXTRA_PACKAGES
set -euo pipefail
base=$1; aars=$2; classes=$3; rdir=$4; apk=$5; packages=$6
res=(-S "$base/src/main/res")
for a in "$aars"/*.aar; do
    name=$(basename "$a" .aar)
    rm -rf "$aars/$name"; mkdir -p "$aars/$name"
    unzip -o -q "$a" -d "$aars/$name"
    unzip -o -q "$aars/$name/classes.jar" -x 'META-INF/*' -d "$classes"
    if [ -d "$aars/$name/res" ] && [ -n "$(ls -A "$aars/$name/res")" ]; then
        # This aapt predates the <id name=".."/> form of an id, and its framework has no lStar.
        find "$aars/$name/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$aars/$name/res")
        packages="$packages:$(grep -o 'package="[^"]*"' "$aars/$name/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F "$apk"
