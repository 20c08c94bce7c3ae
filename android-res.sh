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
# The content server stand-in: its certificate (trusted through target/truststore.p12), the hosts
# file that points the code's host name at this machine, and a small content folder for the start.
if [ ! -f $T/content-server.p12 ]; then
  keytool -genkeypair -alias content -keyalg RSA -keysize 2048 -validity 3650 -dname CN=prod.host.example \
    -ext SAN=dns:prod.host.example -storetype PKCS12 -keystore $T/content-server.p12 -storepass changeit
  keytool -exportcert -alias content -keystore $T/content-server.p12 -storepass changeit -file $T/content-server.cer
  keytool -importcert -noprompt -alias content -file $T/content-server.cer -storetype PKCS12 \
    -keystore $T/truststore.p12 -storepass changeit
fi
printf '127.0.0.1 prod.host.example\n127.0.0.1 localhost\n' > $T/hosts
C=$T/content
if [ ! -d $C ]; then
  mkdir -p $C/apps/7001/1/normal $C/apps/7001/1/light $C/common/1
  printf 'packageName=net.dalrivik.gp.ps007c\ndirName=res\ntitle=ps007c\ntitleKana=ps007c\n' > $C/apps/7001/app.properties
  head -c 6000000 /dev/urandom > $C/apps/7001/1/normal/voice.bin
  head -c 300000 /dev/urandom > $C/apps/7001/1/normal/image.bin
  head -c 200000 /dev/urandom > $C/apps/7001/1/light/voice.bin
  head -c 40000 /dev/urandom > $C/common/1/common.dat
  head -c 20000 /dev/urandom > $C/figure.pb
fi
