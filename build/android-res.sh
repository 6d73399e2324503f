#!/usr/bin/env bash
# Turns the AARs that Maven copied into target/ into what an Android build would make of them: their classes
# go on the class paths (target/classes, target/test-classes), their res is merged with the app's
# by Debian's aapt into target/valterix.ap_, which Robolectric reads, and R is made and compiled
# for the app and for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes"

for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    rm -rf "${aar%.aar}"
    unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$target"/aars/*/classes.jar; do unzip -qo "$jar" -d "$target/classes"; done
for jar in "$target"/test-aars/*/classes.jar; do unzip -qo "$jar" -d "$target/test-classes"; done

# This aapt knows the framework up to API 29: <id name> is written as an id item, and the API 31
# attribute android:lStar is dropped.
res_args=()
packages=()
for aar in "$target"/aars/*/; do
    if [ -d "$aar/res" ]; then
        find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$aar/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -F "$target/valterix.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)
