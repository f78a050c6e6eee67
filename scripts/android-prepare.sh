#!/usr/bin/env bash
# Fetches the AndroidX closure of android-deps.txt (Maven cannot follow AAR POMs), unpacks the
# classes into target/classes or target/test-classes and builds R and resources.apk with aapt.
# Usage: android-prepare.sh <project dir> <local Maven repository>
set -euo pipefail
cd "$1"; repo=$2; t=target
[ -f $t/aar/done ] && exit 0
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/aapt
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  while read -r scope coord; do
    IFS=: read -r g a v ty <<<"$coord"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$ty</type><outputDirectory>$PWD/$t/aar/$scope</outputDirectory></artifactItem>"
  done < scripts/android-deps.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $t/aar/pom.xml
mvn -B -q -f $t/aar/pom.xml -Dmaven.repo.local="$repo" dependency:copy
res=(); pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/aar/$scope/*; do
    n=$(basename "$f"); n=${n%.*}
    if [ "${f##*.}" = jar ]; then unzip -qo "$f" -d $out; continue; fi
    d=$t/aar/x/$n; mkdir -p $d; unzip -qo "$f" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ $scope = main ] && [ -d $d/res ]; then
      find $d/res -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S $d/res)
    fi
    if [ $scope = main ] && [ -s $d/R.txt ]; then
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
  done
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions $t/test-classes/module-info.class $t/test-classes/META-INF/versions
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.apk
rm $t/generated-sources/aapt/com/aldaza/dy/R.java
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.aldaza.dy
EOF
touch $t/aar/done
