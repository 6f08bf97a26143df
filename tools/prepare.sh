#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AAR classes on the class path,
# packages the resources with Debian's aapt, checks the given R ids, writes Robolectric's
# test_config.properties, builds the native FT8 stand-in and the stand-ins' TLS material.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/native" "$T/fonts/font" "$T/test-classes/com/android/tools"

# 1. AAR classes (classes.jar and libs/*.jar) into target/classes; resources copied for aapt.
pkgs=(); resdirs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$T/classes"
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r="$T/aar-res/$n"
    if [ ! -d "$r" ]; then
      cp -r "$d/res" "$r"
      # aapt v1 with the API 29 framework rejects <id name=""/> and android:lStar.
      find "$r" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e 's/android:lStar="[^"]*"//g' \
        -e '/<item name="android:lStar">/d' {} +
    fi
    resdirs+=(-S "$r")
  fi
done

# 2. Fonts: copies of fonts this machine has, under the names the code uses.
F=/usr/share/fonts/truetype/dejavu
cp "$F/DejaVuSans.ttf" "$T/fonts/font/inter.ttf"
cp "$F/DejaVuSansMono.ttf" "$T/fonts/font/jetbrains_mono.ttf"
cp "$F/DejaVuSansMono.ttf" "$T/fonts/font/jetbrains_mono_medium.ttf"
cp "$F/DejaVuSansMono-Bold.ttf" "$T/fonts/font/jetbrains_mono_bold.ttf"

# 3. Resources.
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/rtxt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res -S "$T/fonts" "${resdirs[@]}" -A src/main/assets -J "$T/generated-sources/r" \
  --extra-packages "$extra" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"

# 4. The given R.java keeps its ids: compare, then drop aapt's copy of the app R.
given=$(sed -n -E 's/.*class ([a-z]+) \{.*/C \1/p; s/.*public static int ([A-Za-z_0-9]+) = ([0-9]+);.*/\1 \2/p' \
  src/main/java/com/obmedor/remote/R.java | awk '$1=="C"{c=$2;next}{print c, $1, $2}' | sort)
made=$(echo "$given" | while read -r c n v; do
  h=$(sed -n -E "s/^int $c $n (0x[0-9a-f]+)$/\1/p" "$T/rtxt/R.txt"); echo "$c $n $((h))"; done | sort)
if [ "$given" != "$made" ]; then
  diff <(echo "$given") <(echo "$made") || true
  echo "prepare: aapt's ids differ from src/main/java/com/obmedor/remote/R.java" >&2; exit 1
fi
rm -f "$T/generated-sources/r/com/obmedor/remote/R.java"

# 5. Robolectric reads the packaged app from here.
B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.obmedor.remote
CFG

# 6. The native FT8 decoder stand-in, loaded by Ft8 through java.library.path.
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$T/native/libshackft8.so" stubs/shackft8/shackft8.c

# 7. The stand-in servers' own certificate, and a trust store that holds it.
if [ ! -f "$T/stub-trust.p12" ]; then
  "$JAVA_HOME/bin/keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=deck-server.example \
    -ext SAN=dns:deck-server.example,dns:localhost -keystore "$T/stub-key.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null
  "$JAVA_HOME/bin/keytool" -exportcert -alias stub -keystore "$T/stub-key.p12" -storepass changeit -file "$T/stub.cer" >/dev/null
  "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias stub -file "$T/stub.cer" -keystore "$T/stub-trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
