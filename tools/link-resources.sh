#!/usr/bin/env bash
# Unpacks every AAR that Maven resolved (listed in target/aars.txt), puts their classes on the class
# path (target/classes) and links the app's res/ with theirs through Debian's aapt, which writes R
# for the app and each library package, and the resource table Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
IFS=":" read -ra files < "$target/aars.txt" || true
for aar in "${files[@]}"; do
    [ -n "$aar" ] || continue
    dir="$aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        rm -rf "$dir.part" && mkdir -p "$dir.part"
        (cd "$dir.part" && jar xf "$aar")
        for jar in "$dir.part/classes.jar" "$dir.part"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
        done
        rm -rf "$target/classes/META-INF"
        if [ -d "$dir.part/res" ]; then
            # aapt (v1) rejects three aapt2-only forms: format= on a re-declared android: attr,
            # the <id name=""/> shorthand and forward @id/ references in layouts.
            find "$dir.part/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
                's/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g; s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
            find "$dir.part/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        fi
        mv "$dir.part" "$dir"
    fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    package=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
