#!/usr/bin/env bash
# Android part of the Maven build (phase generate-sources): no Android SDK and no Gradle here.
# 1. installs Debian's aapt and framework-res when missing;
# 2. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} onto the
#    class path (target/classes, target/test-classes);
# 3. links src/main/res with the AARs' res into target/aapt/resources.ap_ and generates the R
#    classes of the AAR packages. The committed src/main/java/vn/talnora/efsdk/R.java stays the R of
#    this package: src/main/res/values/public.xml pins what the code uses at its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# 2. AARs: classes.jar and libs/*.jar into the class path; res and R.txt kept for aapt.
unpack() { # $1 = aar dir, $2 = classes dir
    mkdir -p "$2" "$T/aar-x"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out="$T/aar-x/$name"
        [ -f "$out/.done" ] && continue
        rm -rf "$out" && mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out/classes.jar" "$out"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        rm -f "$2/META-INF/MANIFEST.MF"
        touch "$out/.done"
    done
}
unpack "$T/aar/main" "$T/classes"
# Test-only AARs (androidx.test, brought by Robolectric): those not already in main.
mkdir -p "$T/aar/test-only"
for aar in "$T"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$T/aar/main/$(basename "$aar")" ] || cp -u "$aar" "$T/aar/test-only/"
done
unpack "$T/aar/test-only" "$T/test-classes"

# 3. Resources. AAR values are written for aapt2: rewrite the two forms aapt v1 rejects.
RES_ARGS=(-S src/main/res)
EXTRA=()
rm -rf "$T/aapt" && mkdir -p "$T/aapt/res"
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/aar-x/$name"
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        cp -r "$out/res" "$T/aapt/res/$name"
        find "$T/aapt/res/$name" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' {} +
        RES_ARGS+=(-S "$T/aapt/res/$name")
    fi
    if [ -s "$out/R.txt" ]; then
        EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA_PACKAGES=$(IFS=:; echo "${EXTRA[*]}")

link() { # $1 = output dir, rest = extra aapt args
    local out=$1; shift
    mkdir -p "$out/gen"
    aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" --non-constant-id \
        --extra-packages "$EXTRA_PACKAGES" -J "$out/gen" "$@"
}

# aapt v1 needs attr on type 0x03 and no other type on 0x01 ("First type is not attr!"): a first
# pass, without public.xml, lists the types; each type public.xml does not pin gets one pin on a
# free type id.
mkdir -p "$T/aapt/pass1/res"
cp -r src/main/res/. "$T/aapt/pass1/res/"
rm -f "$T/aapt/pass1/res/values/public.xml"
link "$T/aapt/pass1" -S "$T/aapt/pass1/res" "${RES_ARGS[@]:2}" --output-text-symbols "$T/aapt/pass1"
pinned=$(sed -n -E 's/.*<public type="([^"]*)".*id="0x7[fF]([0-9a-fA-F]{2}).*/\1 \2/p' src/main/res/values/public.xml | tr A-F a-f | sort -u)
used_ids=" 01 $(echo "$pinned" | awk '{print $2}' | tr '\n' ' ')"
mkdir -p "$T/aapt/pins/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    next=2
    for type in $(awk '{print $2}' "$T/aapt/pass1/R.txt" | sort -u); do
        [ "$type" = styleable ] && continue
        echo "$pinned" | awk '{print $1}' | grep -qx "$type" && continue
        while printf -v hex '%02x' "$next" && [[ "$used_ids" == *" $hex "* ]]; do next=$((next + 1)); done
        # R.txt writes a style's dots as underscores: pin a name that has none.
        first=$(awk -v t="$type" '$2 == t && !(t == "style" && $3 ~ /_/) {print $3; exit}' "$T/aapt/pass1/R.txt")
        echo "  <public type=\"$type\" name=\"$first\" id=\"0x7f${hex}0000\"/>"
        next=$((next + 1))
    done
    echo '</resources>'
} > "$T/aapt/pins/values/public-types.xml"

link "$T/aapt" "${RES_ARGS[@]}" -S "$T/aapt/pins" -F "$T/aapt/resources.ap_"
rm -rf "$T/generated-sources/aapt"
mkdir -p "$T/generated-sources"
mv "$T/aapt/gen" "$T/generated-sources/aapt"
rm -f "$T/generated-sources/aapt/vn/talnora/efsdk/R.java"
