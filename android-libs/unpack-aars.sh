#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: its classes (and libs/*.jar) into $1/classes, its res/ and
# AndroidManifest.xml into $1/aar-res/<name>/ for aapt.
set -euo pipefail
target=$1
rm -rf "$target/aar-res" && mkdir -p "$target/classes" "$target/aar-res"
work=$(mktemp -d)
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$work/x" && mkdir -p "$work/x" && unzip -q -o "$aar" -d "$work/x"
  for jar in "$work"/x/classes.jar "$work"/x/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  mkdir -p "$target/aar-res/$name"
  cp "$work/x/AndroidManifest.xml" "$target/aar-res/$name/"
  if [ -d "$work/x/res" ] && [ -n "$(ls -A "$work/x/res")" ]; then
    cp -r "$work/x/res" "$target/aar-res/$name/"
    # Debian's aapt reads <item type="id"/>, not <id/>.
    find "$target/aar-res/$name/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
rm -rf "$work"
