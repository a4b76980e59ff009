#!/usr/bin/env bash
# Turns the AARs that Maven copied into class folders and an aapt resource set, makes R and the
# resource APK that Robolectric reads, and builds the heifrn JNI library and the rn-uniffi stand-in
# for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

unpack() { # $1 aar, $2 folder its classes go to; prints the unpacked folder
  local dir="$target/aar/unpacked/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  echo "$dir"
}

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt rejects <id name="…"/>; <item type="id" name="…"/> gives the same resource.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes" > /dev/null; done

manifest=src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ai.lanvera.mobile
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
jni_library() { g++ -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" "$@"; }
jni_library src/main/cpp/heifrn.cpp -lheif -o "$target/native/libheifrn.so"
jni_library stubs/cpp/rn-uniffi.cpp -o "$target/native/librn-uniffi.so"
