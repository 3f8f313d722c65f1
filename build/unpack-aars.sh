#!/bin/bash
# Unzips each AAR (copied by maven-dependency-plugin) and its classes.jar + libs/*.jar onto the class path.
set -euo pipefail
cd "$(dirname "$0")/../target"
for scope in main test; do
  dest=classes; [ $scope = test ] && dest=test-classes
  mkdir -p $dest aar/x
  for aar in aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    x=aar/x/$(basename "$aar" .aar); rm -rf "$x"; unzip -qo "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d $dest; fi
    done
  done
done
rm -f classes/META-INF/MANIFEST.MF test-classes/META-INF/MANIFEST.MF
