#!/usr/bin/env bash
# Build step run by Maven (initialize phase): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, as an apk holds them (the test-only ones, androidx.test,
# in a jar for surefire), and
# makes R and the resource apk with Debian's aapt from src/main/res, the manifest and every AAR's res/.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$aar/unpacked" "$aar/test-classes"
mkdir -p "$aar/unpacked" "$target/classes" "$aar/test-classes"
res_args=()
packages=()
for f in "$aar"/*.aar; do
	name=$(basename "$f" .aar)
	dir=$aar/unpacked/$name
	mkdir -p "$dir"
	unzip -q -o "$f" -d "$dir"
	case $name in androidx.test.*) out=$aar/test-classes ;; *) out=$target/classes ;; esac
	# support-v4's classes.jar holds no classes
	[ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
	case $name in androidx.test.*) continue ;; esac
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
(cd "$aar/test-classes" && jar cf "$aar/aar-test-classes.jar" .)

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
	-I "$framework" "${assets[@]}" -F "$target/resources.ap_"

# Robolectric finds the manifest and the resources through this file on the test class path
conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evdenex.btphone
CONF
