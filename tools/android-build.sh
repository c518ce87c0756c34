#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar/ onto the class path folders
# (compile scope into target/classes, test scope into target/test-classes) and runs Debian's aapt,
# which makes R for the app and each library package, and the resource package for Robolectric.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aapt
for scope in compile test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    [ -e "$aar" ] && [ ! -d "$d" ] || continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
done
# library resources, dependents before their dependencies
order="design preference-v7 appcompat-v7 cardview-v7 recyclerview-v7 coordinatorlayout transition support-media-compat support-compat"
res=() pkgs=()
for n in $order; do
  for d in $t/aar/unpacked/*.$n-[0-9]*; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
done
for d in $t/aar/unpacked/*; do
  [ -d "$d/res" ] || continue
  case " ${res[*]} " in *" $d/res "*) ;; *) [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res");; esac
done
for d in $t/aar/unpacked/*; do
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets -0 mp3)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/aapt/resources.ap_
