#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for: unpacks the AARs that the
# dependency plugin copied to target/aars, makes R and the resource package with Debian's aapt,
# copies the tab font, and writes the test config that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
pkg=com.prirobex.android.wootchecker
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets/font"

res_args=()
extra=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test's monitor is Robolectric's, so it goes with the tests.
    case "$name" in monitor-*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects some aapt2-era resources: rewrite them in the unpacked copy.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
    aar_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -s "$dir/R.txt" ] && [ "$aar_pkg" != androidx.cardview ]; then
        extra+=("$aar_pkg")
    fi
done

cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf "$t/assets/font/HighlanderITCStd-Bold.otf"

aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$t/assets" -I "$fw" -J "$t/generated-sources/r" -F "$t/app.ap_" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/app.ap_
android_custom_package=$pkg
EOF
