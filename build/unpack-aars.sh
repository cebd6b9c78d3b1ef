#!/usr/bin/env bash
# Unpacks each AAR that the "unpack" profile copied into $1 into a folder of its own, and merges
# their classes.jar (and any libs/*.jar) into $1/classes.jar for the "android" profile.
set -euo pipefail
dir=$1
rm -rf "$dir/merged"
mkdir -p "$dir/merged"
for aar in "$dir"/*.aar; do
  out=${aar%.aar}
  rm -rf "$out"
  mkdir -p "$out"
  unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dir/merged"
  done
  # Debian's aapt reads <item type="id" name="x"/> but not <id name="x"/>.
  if [ -d "$out/res" ]; then
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    # Nor, unlike aapt2, a string with several non-positional %d/%s unless it is formatted="false",
    # nor a layout's @id/x used above the view that declares @+id/x.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<string name=\("[^"]*"\)>/<string name=\1 formatted="false">/g' {} +
    find "$out/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done
rm -rf "$dir/merged/META-INF"
jar cf "$dir/classes.jar" -C "$dir/merged" .
