#!/bin/bash
# Unpacks the AndroidX and WebRTC AARs, builds the resource table and R classes with Debian's aapt,
# and makes the relay stand-in's HTTPS certificate. Run by Maven (antrun) from the project root.
set -euo pipefail
password="$1"
target=target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes"
resources=(-S src/main/res)
packages=()
for scope in main test; do
    output="$target/classes"
    [ "$scope" = test ] && output="$target/test-classes"
    for aar in "$target/aar-files/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        folder="$target/aar/$scope/$(basename "$aar" .aar)"
        mkdir -p "$folder"
        unzip -q -o "$aar" -d "$folder"
        for jar in "$folder/classes.jar" "$folder"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$output" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        if [ -d "$folder/res" ]; then
            find "$folder/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            resources+=(-S "$folder/res")
        fi
        if [ -s "$folder/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$folder/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The committed R classes keep their own ids.
rm -f "$target/generated-sources/aapt/com/miravel/app/R.java" "$target/generated-sources/aapt/androidx/viewpager/R.java"
# android:lStar is unknown to the API-29 framework; its styleable index is the one of lStar.
core="$target/generated-sources/aapt/androidx/core/R.java"
index=$(sed -n -E 's/.*int ColorStateListItem_lStar *= *([0-9]+);.*/\1/p' "$core")
sed -i -E "s/(public static (final )?int ColorStateListItem_lStar *= *[0-9]+;)/\1 public static int ColorStateListItem_android_lStar = $index;/" "$core"
# The relay stand-in's certificate for remote-relay.example, trusted by the JVM that runs the app.
rm -f "$target/relay.p12"
keytool -genkeypair -alias relay -keyalg RSA -keysize 2048 -validity 3650 -dname CN=remote-relay.example \
    -ext SAN=dns:remote-relay.example -keystore "$target/relay.p12" -storetype PKCS12 \
    -storepass "$password" -keypass "$password" 2>/dev/null
echo "127.0.0.1 remote-relay.example" > "$target/relay-hosts"
