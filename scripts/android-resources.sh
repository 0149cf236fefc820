#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res for aapt),
# jetifies the pre-AndroidX ones, links all resources with Debian's aapt and writes the R classes
# (target/generated-sources/r) and the resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# the app's own R packages, as the code imports them
APP_PACKAGES="com.zalnelia.lib.baseapp:com.zalnelia.lib.core:com.zalnelia.kernel:zalnelia.adsbase:zalnelia.mopub:com.zalnelia.utils"
# R classes that are checked in with their ids: never generated again
CHECKED_IN_R="androidx.cardview com.lanvilor.sdk com.alsavio"
# AARs written against the support library
JETIFY="library-3.4.0.aar pagerslidingtabstrip-1.0.1.aar library-2.1.4.aar roundedimageview-2.3.0.aar"

mkdir -p $T/classes $T/aar-x $T/generated-sources/r
stamp=$T/aar-x/.unpacked
if [ ! -f $stamp ] || [ -n "$(find $T/aar -newer $stamp -name '*.aar' 2>/dev/null)" ]; then
  rm -rf $T/aar-x $T/aar-classes && mkdir -p $T/aar-x $T/aar-classes
  for name in $JETIFY; do
    if [ -f $T/aar/$name ]; then
      java -cp "$T/jetifier/*" scripts/Jetify.java $T/aar/$name $T/aar-x/jetified-$name
      mv $T/aar-x/jetified-$name $T/aar/$name
    fi
  done
  for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/aar-classes -x 'META-INF/*' 2>/dev/null
    done
    # aapt (v1) does not take a few aapt2-only forms: rewrite them
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's/<attr format="[a-z|]+" name="(android:[a-zA-Z]+)"/<attr name="\1"/g' \
        -e 's/<attr name="(android:[a-zA-Z]+)" format="[a-z|]+"/<attr name="\1"/g' \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      find "$d/res" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
    fi
  done
  touch $stamp
fi
# the AARs' classes join the compile and test class paths through target/classes
cp -r $T/aar-classes/. $T/classes/

res_args=(-S src/main/res)
extra=$APP_PACKAGES
for d in $T/aar-x/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case " $CHECKED_IN_R " in *" $pkg "*) ;; *) [ -n "$pkg" ] && extra="$extra:$pkg" ;; esac
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# the checked-in R classes stay as they are
for pkg in $CHECKED_IN_R; do rm -f "$T/generated-sources/r/${pkg//.//}/R.java"; done
