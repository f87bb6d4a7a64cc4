#!/bin/bash
# Unpacks the support library's AARs onto the class paths and compiles the app's resources with aapt:
# R.java for the app and every library package, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
unpack() { # $1 = aar folder, $2 = class output
	for aar in $(cd $T/aar/$1 2>/dev/null && find . -name '*.aar' | sort); do
		[ $1 = test ] && [ -f $T/aar/main/$aar ] && continue
		aar=$T/aar/$1/$aar
		d=$T/aar-x/$(basename "$aar" .aar)
		rm -rf "$d"; unzip -qo "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
		done
		echo "$d"
	done
}
RES=""; PKGS=""
for d in $(unpack main $T/classes); do
	[ -d "$d/res" ] && RES="$RES -S $d/res"
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
unpack test $T/test-classes > /dev/null
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES --extra-packages "$PKGS" \
	$ASSETS -J $T/generated-sources/r -F $T/resources.apk
B=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$(cd $T && pwd)/resources.apk
android_custom_package=com.mivorio.dev616791.app601152
PROPS
