#!/usr/bin/env bash
# Compiles the app's resources with the support library's (Debian's aapt): writes the R classes
# (final ids) for the app and for every library package that loads its own R, and the resource
# file (.ap_) that Robolectric reads. Called by app/pom.xml in generate-sources.
# Usage: aapt.sh <project root> <unpacked AARs> <gen dir> <out .ap_>
set -euo pipefail
root=$1 unpacked=$2 gen=$3 out=$4
args=() pkgs=(tk.beldavio.android.deprecatedutils com.shared.utils.res yuku.ambilwarna tk.beldavio.library)
for aar in "$unpacked"/*/; do
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$gen" "$(dirname "$out")"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out"
