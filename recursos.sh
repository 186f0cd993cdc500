#!/usr/bin/env bash
# Paso de recursos del build (lo lanza Maven en generate-sources):
#  - trae Capacitor del registro npm (package.json),
#  - pone las clases de cada AAR en target/classes,
#  - compila con aapt los recursos de la app, de Capacitor y de los AAR en un solo
#    target/recursos.apk (el que carga Robolectric) y las clases R de las librerías.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/r
mkdir -p target/aar-x target/classes target/r target/test-classes/com/android/tools
RES=() PAQUETES=com.getcapacitor.android
for aar in target/aar/*.aar; do
    d=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # aapt1 no acepta <id name=".."/> ni el atributo android:lStar (API 31).
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        RES+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        PAQUETES+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res -S $CAP/res "${RES[@]}" -A $CAP/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$PAQUETES" -J target/r -F target/recursos.apk
# La R de la app es la de src/main/java.
rm -r target/r/com/miralia
echo "android_resource_apk=$PWD/target/recursos.apk" > target/test-classes/com/android/tools/test_config.properties
