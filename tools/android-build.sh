#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run by pom.xml at generate-sources:
# unpacks the AARs that Maven resolved (classes into target/classes or target/test-classes),
# compiles the app's resources with theirs by Debian's aapt into target/app.ap_ (Robolectric loads it),
# and writes each AAR package's R class with the ids aapt gave. The app's R.java files stay hand-written.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aar
R=$T/generated-sources/r
rm -rf "$A" "$R" $T/aapt-r
mkdir -p "$A" "$R" $T/aapt-r $T/classes $T/test-classes
res=()

unpack() { # $1 classpath file from dependency:build-classpath, $2 where the classes go
    for aar in $(tr ':' '\n' < "$1" | grep '\.aar$' || true); do
        d=$A/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$d/res" ]; then
            # aapt1 reads no aapt2-only forms: rewrite them
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
            res+=(-S "$d/res")
        fi
    done
}
unpack $T/main.classpath $T/classes
unpack $T/test.classpath $T/test-classes

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/aapt-r --output-text-symbols $T -F $T/app.ap_

# one R per AAR package, holding that AAR's own symbols (its R.txt) with the values in target/R.txt
for d in "$A"/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    out=$R/${pkg//.//}
    mkdir -p "$out"
    cat "$d/R.txt" >> "$out/R.txt"
done
find "$R" -name R.txt | while read -r txt; do
    pkg=$(dirname "${txt#$R/}" | tr / .)
    sort -u "$txt" | awk -v pkg="$pkg" '
        NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
        ($2 " " $3) in val { body[$2] = body[$2] "        public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
        END {
            printf "package %s;\n\npublic final class R {\n", pkg
            for (t in body) printf "    public static final class %s {\n%s    }\n", t, body[t]
            print "}"
        }' $T/R.txt - > "$(dirname "$txt")/R.java"
    rm "$txt"
done
