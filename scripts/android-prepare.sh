#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class path, and links src/main/res with their
# resources (Debian's aapt2) into target/resources.ap_ and the R classes, for javac and Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
app_id=$(sed -n 's/.*APPLICATION_ID = "\(.*\)";.*/\1/p' $(find src/main/java -name BuildConfig.java))
mkdir -p $T/classes $T/test-classes $T/res-lib $T/generated-sources/r
sed "s/@applicationId@/$app_id/" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
packages=()
links=()
for scope in main test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$T/aar/$scope/$name
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $classes; fi
        [ $scope = test ] && continue
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
        if [ -d "$dir/res" ]; then
            aapt2 compile --dir "$dir/res" -o $T/res-lib/$name.zip
            links+=(-R $T/res-lib/$name.zip)
        fi
    done
done
aapt2 compile --dir src/main/res -o $T/res-lib/app.zip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest $T/AndroidManifest.xml --auto-add-overlay --java $T/generated-sources/r \
    --extra-packages "$extra" "${links[@]}" -R $T/res-lib/app.zip
