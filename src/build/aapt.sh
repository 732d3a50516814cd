#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, and aapt
# makes R for the app and each library from all their resources, with target/resources.ap_ for
# Robolectric. Run by the pom in generate-sources, from the project folder.
set -euo pipefail
aars=target/aars
res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=…/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
