#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes, their res/ into one aapt run with the app's, which writes R for the app and for
# each library into target/gen and the resources and src/main/assets into target/resources.ap_ (read by Robolectric).
set -e
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=${2:-target}; mkdir -p "$T"
exec 9>"$T.aapt.lock"; flock 9
mkdir -p $T/aar $T/classes $T/gen
# unzip says 11 when a jar has no META-INF to leave out
unjar() { unzip -qo "$1" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
RES=()
PKGS=()
for f in $T/aars/*.aar; do
    n=$(basename "$f" .aar)
    d=$T/aar/$n
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
        rm -rf "$d"; mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unjar "$d/classes.jar"
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j"; done
    fi
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # android.support.transition's R is part of the app's sources (its ids pinned in public.xml).
    [ -n "$p" ] && [ "$p" != "android.support.transition" ] && PKGS+=("$p")
done
STAMP=$T/gen/.stamp
if [ -f $STAMP ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars -newer $STAMP | head -1)" ]; then
    exit 0
fi
rm -rf $T/gen.new; mkdir -p $T/gen.new
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/gen.new -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -I "$FRAMEWORK_RES" -F $T/resources.ap_.new
mv $T/resources.ap_.new $T/resources.ap_
rm -rf $T/gen.old; mv $T/gen $T/gen.old; mv $T/gen.new $T/gen; rm -rf $T/gen.old
touch $STAMP
