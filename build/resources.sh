#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# 1. unpacks each AAR (target/aar) once: its classes into target/classes, its res into target/aar-x;
# 2. mends what Debian's aapt can't read in the libraries' res;
# 3. aapt compiles our res with the libraries' res: target/generated-sources/r (R classes) and
#    target/resources.ap_, which Robolectric loads (target/test-classes/com/android/tools/test_config.properties);
# 4. copies src/main/java into target/src less the files the pom names as still out of the build
#    (arguments, paths relative to src/main/java).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-x $T/generated-sources/r

if [ ! -f $T/aar-x/.done ] || [ -n "$(find $T/aar -newer $T/aar-x/.done -name '*.aar')" ]; then
  rm -rf $T/aar-x && mkdir -p $T/aar-x
  for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
      # aapt 0.2 reads neither <id name=""/>, format= on android: attrs in styleables, @id/ of ids
      # declared nowhere else, nor attributes newer than its framework (API 29).
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[A-Za-z]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' \
        -e '/<item name="android:(lStar|fontVariationSettings|textFontWeight)"/d' \
        -e '/<attr name="android:(lStar|fontVariationSettings|textFontWeight)"/d' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E \
        -e 's#"@id/#"@+id/#g' -e 's#android:lStar="[^"]*"##g' {} +
      find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    fi
  done
  touch $T/aar-x/.done
fi

res_args=(-S src/main/res)
pkgs=()
for d in $T/aar-x/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I $FW -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The attributes dropped above are still read by the libraries' code through their styleables (and exist in
# the SDK that Robolectric runs): put each back into its styleable's array, in id order, with its index.
python3 - $T/generated-sources/r <<'PY'
import pathlib, re, sys
added = {"ColorStateListItem": ("lStar", 0x01010647), "FontFamilyFont": ("fontVariationSettings", 0x01010570),
         "TextAppearance": ("textFontWeight", 0x01010585)}
for f in pathlib.Path(sys.argv[1]).rglob("R.java"):
    s = f.read_text()
    for name, (attr, id) in added.items():
        m = re.search(r"(public static final int\[\] %s = \{)([^}]*)\}" % name, s)
        if not m:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-f]+", m.group(2))]
        at = sum(1 for x in ids if x < id)
        ids.insert(at, id)
        array = m.group(1) + "\n            " + ", ".join("0x%08x" % x for x in ids) + "\n        }"
        s = s[:m.start()] + array + s[m.end():]
        s = re.sub(r"(public static final int %s_\w+ = )(\d+);" % name,
                   lambda x: x.group(1) + str(int(x.group(2)) + (int(x.group(2)) >= at)) + ";", s)
        s = s.replace(array, array + ";\n        public static final int %s_android_%s = %d" % (name, attr, at), 1)
    f.write_text(s)
PY

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenmevan.nudgecorev2
EOF

rm -rf $T/src && mkdir -p $T/src && cp -r src/main/java/. $T/src/
for out in "$@"; do rm -rf "$T/src/$out"; done
