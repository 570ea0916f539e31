#!/usr/bin/env bash
# Build step run by Maven before javac: unpacks the AARs that Maven resolved (it has no unarchiver
# for them), puts their classes where javac and surefire see them, and compiles src/main/res with
# every AAR's resources into R (the app's package and each library's) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()

unpack() { # aar, where its classes go
    local d=$t/aar/$(basename "$1" .aar)
    [ -d "$d" ] || unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ "$2" = $t/classes ] && [ -n "$(ls -A "$d"/res 2>/dev/null)" ]; then
        # aapt v1 does not know the <id name=.../> form
        find "$d"/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d"/res)
        pkgs+=("$(grep -o 'package="[^"]*"' "$d"/AndroidManifest.xml | cut -d'"' -f2)")
    fi
}

main=$(tr ':' '\n' < $t/aar-main.txt)
for a in $main; do unpack "$a" $t/classes; done
for a in $(tr ':' '\n' < $t/aar-test.txt); do
    grep -qxF "$a" <<< "$main" || unpack "$a" $t/test-classes
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
