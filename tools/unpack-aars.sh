#!/usr/bin/env bash
# Maven puts no AAR on a class path: this puts the classes of each AAR that target/aars.txt lists
# (written by maven-dependency-plugin:list) into target/classes, or target/test-classes for
# test-scoped ones. Run by exec-maven-plugin at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/classes target/test-classes target/aars
mkdir -p target/classes target/test-classes target/aars
grep ':aar:' target/aars.txt | sed 's/ -- .*//' | while read -r line; do
  scope=$(echo "$line" | cut -d: -f5)
  aar=$(echo "$line" | cut -d: -f6-)
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done
