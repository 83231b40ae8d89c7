#!/usr/bin/env bash
# Unpacks the AAR dependencies into the build's classes folder and makes R.java and the
# resource apk with aapt; writes the test_config.properties through which Robolectric finds them.
# usage: resources.sh BUILD_DIR   (run by the pom in generate-sources)
set -euo pipefail
out=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S res)
pkgs=()
for f in $(find "$out/aars" -name '*.aar' | sort); do
	d="$out/aar/$(basename "$(dirname "$(dirname "$f")")")-$(basename "$f" .aar)"
	unzip -q -o "$f" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out/classes"; fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
	fi
done
rm -rf "$out/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -M AndroidManifest.xml "${res[@]}" \
	-I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=mtr.se.reskoll\n' \
	"$PWD/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
