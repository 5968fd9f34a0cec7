#!/usr/bin/env bash
# Run by Maven before compiling (see pom.xml). Fetches the libraries in androidx.txt without their
# POMs' own dependencies, unpacks their classes onto Maven's classpath (test ones onto the test
# classpath), and builds the resources with Debian's aapt into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target/androidx
mkdir -p "$out" target/classes target/test-classes

if ! cmp -s androidx.txt "$out/androidx.txt"; then
    rm -rf "$out/lib"
    scope=compile
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>'
        echo '<artifactId>androidx</artifactId><version>1</version><dependencies>'
        while read -r line; do
            case $line in "# test") scope=test; continue ;; "#"* | "") continue ;; esac
            IFS=: read -r group artifact version type <<<"$line"
            echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId>"
            echo "<version>$version</version><type>$type</type><scope>$scope</scope><exclusions>"
            echo "<exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done <androidx.txt
        echo '</dependencies></project>'
    } >"$out/pom.xml"
    mvn -q -B -f "$out/pom.xml" dependency:copy-dependencies \
        -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$out/lib"
    cp androidx.txt "$out/androidx.txt"
fi

resources=()
packages=()
for scope in compile test; do
    classes=target/classes
    [ $scope = test ] && classes=target/test-classes
    for file in "$out/lib/$scope"/*; do
        name=$(basename "$file")
        if [ "${file%.aar}" = "$file" ]; then
            unzip -qo "$file" -d $classes
            continue
        fi
        aar=$out/aar/$name
        rm -rf "$aar" && mkdir -p "$aar"
        unzip -qo "$file" -d "$aar"
        unzip -qo "$aar/classes.jar" -d $classes
        if [ $scope = compile ] && [ -d "$aar/res" ]; then
            # Debian's aapt v1 refuses <id name="x"/> and the API 31 attribute android:lStar.
            find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
                -e '/<attr name="android:lStar"\/>/d' {} +
            resources+=(-S "$aar/res")
            packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
done

rm -rf "$out/gen" && mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# src/main/java holds the app's own R class; the libraries' R classes are compiled here.
rm "$out/gen/id/web/bongsojoyo/eksporapk/R.java"
javac -nowarn -d target/classes $(find "$out/gen" -name R.java)
