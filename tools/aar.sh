#!/usr/bin/env bash
# Pone las clases de cada AAR en el class path y compila los recursos con aapt
# (lo que haría Gradle): target/resources.ap_, las clases R de las bibliotecas
# y la configuración que Robolectric lee.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x
paquetes=(); recursos=()
for scope in compile test; do
  [ -d $T/aar/$scope ] || continue
  destino=$T/classes; [ $scope = test ] && destino=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $destino
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $destino; done
    if [ $scope = compile ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt 1 no acepta <id name="x"/> en values.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      recursos+=(-S "$d/res")
      paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# framework-res es API 29: androidx.core usa android:attr/lStar (API 31).
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/attrs.xml
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L/lstar.apk
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -I $FW -I $L/lstar.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# La R de la app es la del repositorio (ids fijados en public.xml).
rm -f $T/generated-sources/r/com/quadarix/atiende/R.java
find $T/generated-sources/r -name R.java > $T/r-fuentes.txt
javac -nowarn -d $T/classes @$T/r-fuentes.txt
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quadarix.atiende
P
