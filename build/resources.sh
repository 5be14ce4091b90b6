#!/bin/bash
# Puts the AARs that Maven copied to target/aar/<scope> on the class path and, for "main",
# compiles src/main/res with the AARs' res through Debian's aapt into R classes and the
# resources apk that Robolectric reads (target/resources.ap_).
set -euo pipefail
scope=$1
target=target
out=$target/classes
[ "$scope" = test ] && out=$target/test-classes
mkdir -p "$out"
res=() packages=() assets=()
for aar in "$target"/aar/"$scope"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qqo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? = 11 ]; }
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -d "$dir/assets" ] && assets+=("$dir/assets")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ "$scope" = main ] || exit 0

merged=$target/assets
rm -rf "$merged" && mkdir -p "$merged"
for a in src/main/assets "${assets[@]}"; do
    [ -d "$a" ] && cp -r "$a"/. "$merged"/
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res "${res[@]}" -A "$merged" \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
