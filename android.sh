#!/usr/bin/env bash
# Build step, run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar
# (their classes into target/classes, or target/test-aar-classes for test-only ones), makes R with
# Debian's aapt from src/main/res and the AARs' resources, and makes the stand-in update server's
# certificate (target/stub-keys.p12) and the store that trusts it (target/stub-trust.p12).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar/x $t/test-aar-classes $t/generated-sources/r
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$t/aar/x/$n
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    out=$t/test-aar-classes
    if [ -f $t/aar/main/$n.aar ]; then
        out=$t/classes
        if [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            # this aapt knows <item type="id"> but not the short <id> tag that some AARs use
            find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        fi
        [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
done
IFS=:
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "${pkgs[*]}"
if [ ! -f $t/stub-trust.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 \
        -validity 3650 -keystore $t/stub-keys.p12 -storepass changeit
    keytool -exportcert -alias stub -keystore $t/stub-keys.p12 -storepass changeit -file $t/stub.cer
    keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/stub-trust.p12 -storepass changeit
fi
