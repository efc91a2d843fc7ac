#!/usr/bin/env bash
# Maven puts no AAR on a class path: this puts the classes of each AAR that target/aars.txt lists
# (written by maven-dependency-plugin:list) into target/classes, or target/test-classes for
# test-scoped ones, then runs aapt over the app's resources and those of the other AARs, which
# writes R (target/generated-sources/r) and the resource APK Robolectric loads
# (target/resources.ap_). Run by exec-maven-plugin at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/classes target/test-classes target/aars target/generated-sources/r
mkdir -p target/classes target/test-classes target/aars target/generated-sources/r
resources=(-S src/main/res)
packages=()
while read -r line; do
  scope=$(echo "$line" | cut -d: -f5)
  aar=$(echo "$line" | cut -d: -f6-)
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$scope" != test ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
      # Debian's aapt 1 rejects the <id name="x"/> shorthand of newer AARs.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      resources+=(-S "$dir/res")
    fi
  fi
done < <(grep ':aar:' target/aars.txt | sed 's/ -- .*//')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
