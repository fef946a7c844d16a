#!/bin/sh
# Run by Maven in generate-sources, from the project folder, after maven-dependency-plugin has copied
# every AAR of the build to target/aar; its argument is the flavour, BuildConfig.USE_KEYCLOAK (true or
# false, default false). Needs Debian's aapt and android-framework-res (API 29).
#  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (on every class path);
#  - src/main/res and each AAR's res/ are linked by aapt into target/resources.ap_, with R.java in
#    target/r for the app package and for the package of every AAR that has resources;
#  - assets (the AARs', then src/main/assets) go into the .ap_: Robolectric reads them only there;
#  - com/android/tools/test_config.properties on the test class path tells Robolectric where all this is
#    (android_merged_manifest gives it targetSdkVersion: without it the app gets 24).
set -e
t=$PWD/target
S= P=
rm -rf "$t/assets" && mkdir -p "$t/assets" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q "$a" -d "$d" && rm "$a"  # the next build copies the AARs again: none goes stale
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$t/classes"; done
  [ ! -d "$d/assets" ] || cp -R "$d/assets/." "$t/assets/"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
[ ! -d src/main/assets ] || cp -R src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  --extra-packages "${P#:}" -A "$t/assets" -J "$t/r" -F "$t/resources.ap_"
mkdir -p "$t/r/nl/obdebex/android"
cat > "$t/r/nl/obdebex/android/BuildConfig.java" <<END
package nl.obdebex.android;

public final class BuildConfig {
  public static final boolean USE_KEYCLOAK = ${1:-false};
}
END
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=nl.obdebex.android.wl.enterprise
END
