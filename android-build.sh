#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into <target>/aars, puts their classes on the
# class paths, and runs aapt over the app's and the AARs' resources: R sources for javac and
# resources.ap_ for Robolectric.
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aars/unpacked"
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack_classes() { # jar, destination; the overscroll helper is replaced by stubs/java
  unzip -qo "$1" -x 'META-INF/*' 'me/everything/android/ui/overscroll/OverScrollDecoratorHelper.class' -d "$2" || [ $? -eq 11 ]
}

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_classes "$jar" "$target/classes"; done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$target/aars/main/$(basename "$aar")" ] || continue
  dir="$work/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unpack_classes "$dir/classes.jar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
