#!/bin/bash
# Unpacks each AAR given: its classes into target/classes, its res beside the app's.
# Debian's aapt then makes R (the app's and the libraries' packages) and target/res.apk for Robolectric.
set -e
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=(-S src/main/res) pkgs=
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  sed -i 's/<id name=/<item type="id" name=/g' $d/res/values*/*.xml 2>/dev/null || true
  res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2):
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -F $t/res.apk -J $t/r --extra-packages "${pkgs%:}"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
