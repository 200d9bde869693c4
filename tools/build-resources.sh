#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes on the main and test class paths, makes R with aapt, and tells Robolectric where the app is.
set -euo pipefail
exec 2>&1
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for kind in main test; do
  for a in $T/aar/$kind/*.aar; do
    [ $kind = test ] && [ -f $T/aar/main/$(basename $a) ] && continue
    d=$T/aar/x/$kind-$(basename $a .aar)
    unzip -qo $a -d $d
    out=$T/test-classes; [ $kind = main ] && out=$T/classes
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/*'
    done
    if [ $kind = main ]; then
      [ -d $d/res ] && res+=(-S $d/res)
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S src/main/res "${res[@]}" \
  --extra-packages $extra -J $T/generated-sources/r -F $T/resources.ap_ 
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalveno.flite\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
