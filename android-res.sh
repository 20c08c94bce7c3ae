#!/bin/bash
# Compile app + AAR resources with Debian's aapt; put AAR classes on the class path; turn the
# portal's AIDL into Java; build the native stand-ins (stubs/native) into target/native.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/generated-sources/aidl $T/classes $T/test-classes $T/native
res=(); pkgs=()
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt 1 knows <item type="id" .../> but not the short <id .../> tag
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_
for f in $(find src/main/aidl -name '*.aidl'); do
  aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl "$f"
done
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c"
done
