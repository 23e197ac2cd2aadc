#!/bin/bash
# Build step run by Maven (generate-sources): Maven resolves AARs but puts none on a class path.
# Unpacks each AAR's classes into the class output, then links the app's and the AARs' resources
# with aapt2 into R.java (one R for the app, each library package and com.revolution962) and target/resources.ap_.
set -e
framework="$1"
target=target
mkdir -p $target/classes $target/test-classes $target/aar $target/generated-sources/r

unpack() { # aar, class output directory
  local dir=$target/aar/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  return 0
}

mkdir -p $target/res
res=()
packages=com.revolution962
for aar in $target/aars/main/*.aar; do
  unpack "$aar" $target/classes
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$target/res/$(basename "$aar" .aar).zip"
    res+=(-R "$target/res/$(basename "$aar" .aar).zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in $target/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" $target/test-classes
done

# the app's resources go last, so that they override the libraries'
rm -f $target/res/app.zip
aapt2 compile --dir src/main/res -o $target/res/app.zip
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I "$framework" "${res[@]}" -R $target/res/app.zip \
  --java $target/generated-sources/r --extra-packages "$packages" -o $target/resources.ap_
