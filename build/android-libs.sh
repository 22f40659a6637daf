#!/usr/bin/env bash
# Run by maven-antrun at generate-sources, from the project's root. Maven copied every AAR into
# target/aar/test, and those of compile scope into target/aar/main too. This unzips each AAR's
# classes.jar and libs/*.jar into target/classes (compile scope) or target/test-classes (test
# scope), links the libraries' resources with aapt2 into target/resources.ap_ and the R classes of
# every library package into target/generated-sources/r, and tells Robolectric where they are.
set -euo pipefail
T=target
X=$T/aar/x
STAMP=$X/done
if [ -f $STAMP ] && [ $STAMP -nt pom.xml ] && [ $STAMP -nt src/main/AndroidManifest.xml ] && [ $STAMP -nt "$0" ] \
  && [ -d $T/classes/androidx ]; then
  exit 0
fi
rm -rf $X $T/generated-sources/r
mkdir -p $X/flat $T/classes $T/test-classes $T/generated-sources/r $T/test-classes/com/android/tools
flats=()
packages=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/test-classes
  [ -f $T/aar/main/$name.aar ] && out=$T/classes
  d=$X/$name
  unzip -qo "$aar" -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  if [ $out = $T/classes ] && [ -s $d/R.txt ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)")
    if [ -d $d/res ]; then
      # framework-res.apk is API 29: android:lStar (API 31) is not in it.
      [ -f $d/res/values/values.xml ] && sed -i '/<attr name="android:lStar"\/>/d' $d/res/values/values.xml
      aapt2 compile --dir $d/res -o $X/flat/$name.zip
      flats+=(-R $X/flat/$name.zip)
    fi
  fi
done
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${flats[@]}" --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melvania.controlecard
PROPS
touch $STAMP
