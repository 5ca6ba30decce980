#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that Maven copied: their classes go
# into the class folder, and Debian's aapt makes R for the app and for each AAR package that reads
# its own R, and the resource apk that Robolectric loads.
# Arguments: the AARs' folder, the class folder, the folder for R sources, the resource apk.
set -euo pipefail
aars=$1 classes=$2 r=$3 apk=$4
cd "$(dirname "$0")"
res=() packages=()
mkdir -p "$classes" "$r"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F "$apk"
