#!/bin/bash
# Called by the build (pom.xml) in target/: unpacks each AAR that copy-dependencies put in aar/,
# puts its classes in classes/ and has Debian's aapt build R and resources.ap_ from the app's
# res/ first, then each library's; the app's R is the given one in src/main/java.
set -e
framework=$1; base=$2
rm -rf r; mkdir -p r classes
S=''; P=''
for f in aar/*.aar; do
    d=${f%.aar}; mkdir -p $d
    (cd $d && jar xf ../$(basename $f) classes.jar AndroidManifest.xml res)
    [ -f $d/classes.jar ] && (cd classes && jar xf ../$d/classes.jar)
    if [ -d $d/res/values ]; then
        # This aapt wants <item type="id">, no format on android: attributes, and ids declared
        # (@+id) before a layout refers to them.
        sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' $d/res/values/*.xml
        find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
        S="$S -S $d/res"
    fi
    P="$P $(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f --auto-add-overlay -M $base/src/main/AndroidManifest.xml -S $base/src/main/res $S \
    -I $framework -J r -F resources.ap_
# This aapt writes one r/R.java; each library gets a copy in its own package.
for p in $P; do
    mkdir -p r/${p//.//}
    sed "s/^package .*;/package $p;/" r/R.java > r/${p//.//}/R.java
done
rm r/R.java
