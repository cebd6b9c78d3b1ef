#!/usr/bin/env bash
# Links src/main/res with the res/ of each AAR unpacked in $1 using Debian's aapt, against the
# framework-res.apk of android-framework-res; writes the R classes of the app and of every AAR's
# package to $2/generated-sources/r (emptied first, with the copied sources beside it) and the resource package Robolectric reads to $2/resources.ap_.
set -euo pipefail
aars=$1
target=$2
cd "$(dirname "$0")/.."
libs=()
packages=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && libs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The SDK's UI code reads its resources through com.daldario.cloud.ui.R.
packages+=(com.daldario.cloud.ui)
rm -rf "$target/generated-sources"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
