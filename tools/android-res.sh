#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes onto the class paths, their res for aapt) and runs Debian's aapt
# over the app's resources and theirs: R classes into target/generated-sources/android-r, the resource apk that
# Robolectric loads into target/android/resources.ap_.
# Usage: android-res.sh BASEDIR BUILDDIR RPACKAGE
set -euo pipefail
base=$1; build=$2; rpkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
list=$build/aar/aars.txt
out=$build/android; gen=$build/generated-sources/android-r; x=$build/aar/x
mkdir -p "$out" "$gen" "$x"
stamp=$( { cat "$list"; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/tools" "$base/src/main/assets" \
  -type f -printf '%p %s %T@\n' 2>/dev/null || true; } | sort | md5sum | cut -d' ' -f1)
[ -f "$out/stamp" ] && [ "$(cat "$out/stamp")" = "$stamp" ] && [ -f "$out/resources.ap_" ] && exit 0
aarsum=$(cut -d: -f1-4 "$list" | sort | md5sum | cut -d' ' -f1)
if [ ! -f "$out/aars" ] || [ "$(cat "$out/aars")" != "$aarsum" ]; then
  rm -rf "$x" "$build/classes" "$build/test-classes"; mkdir -p "$x"
fi
mkdir -p "$build/classes" "$build/test-classes"
resargs=(); pkgs=()
while IFS= read -r line; do
  line=$(echo "$line" | sed 's/ -- .*//; s/^ *//')
  case "$line" in *:aar:*) ;; *) continue ;; esac
  IFS=: read -r g a t v scope path <<<"$line"
  d=$x/$a-$v
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$path" -d "$d"
    dest=$build/classes; [ "$scope" = test ] && dest=$build/test-classes
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    rm -f "$dest/META-INF/MANIFEST.MF"
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
  fi
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done < "$list"
aapt package -f -x -M "$base/tools/framework-extra/AndroidManifest.xml" -S "$base/tools/framework-extra/res" \
  -I "$fw" -F "$out/framework-extra.apk" >"$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]:-}")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  $([ -d "$base/src/main/res" ] && echo -S "$base/src/main/res") "${resargs[@]}" "${assets[@]}" -I "$fw" -I "$out/framework-extra.apk" \
  -J "$gen" --custom-package "$rpkg" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_" >"$out/aapt.log" 2>&1 \
  || { cat "$out/aapt.log"; exit 1; }
grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' "$out/aapt.log" || true
echo "$aarsum" > "$out/aars"; echo "$stamp" > "$out/stamp"
echo "android-res: resources built with $(echo "${resargs[@]}" | grep -o -- '-S' | wc -l) library res folders"
