#!/bin/bash
# Does for the Maven build what Android's build tools do with the AARs: unpacks each AAR that
# maven-dependency-plugin copied and puts its classes.jar into target/classes (Maven puts no AAR on
# a class path; the tests' AARs go into target/test-classes), compiles src/main/res together with
# every AAR's res/ by Debian's aapt into a resource package, and writes R.java for the app's
# package and for each AAR package that has resources. Robolectric takes the manifest and the
# resource package from com/android/tools/test_config.properties on the test class path.
# Maven runs it in generate-sources:
#   bash build-android.sh AAR_DIRECTORY TEST_AAR_DIRECTORY TARGET_DIRECTORY
set -euo pipefail
cd "$(dirname "$0")"
aars=$1
test_aars=$2
target=$3
app_package=de.solrerel.app.ndrinfo
resource_args=(-S src/main/res)
packages=()

unpack() { # $1 = the AAR, $2 = where its classes go
  dir=${1%.aar}
  rm -rf "$dir"
  unzip -q "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$2"
  fi
}

for aar in "$aars"/*.aar; do
  unpack "$aar" "$target/classes"
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes <item type="id" name="…"/> where an AAR's values write <id name="…"/>
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    resource_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$test_aars"/*.aar; do
  unpack "$aar" "$target/test-classes"
done

generated=$target/generated-sources/r
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${resource_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$generated"

# All packages share the one resource table, so the app's R serves each of them.
app_r=$generated/${app_package//.//}/R.java
for package in "${packages[@]}"; do
  mkdir -p "$generated/${package//.//}"
  sed "s/^package $app_package;/package $package;/" "$app_r" > "$generated/${package//.//}/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
