#!/usr/bin/env bash
# Compiles app + AAR resources with Debian's aapt (v1) into
#   $TARGET/aapt/resources.ap_            (resource apk for Robolectric's binary resource mode)
#   $TARGET/generated-sources/aapt/**/R.java  (R classes of every AAR package that has resources)
# while the app's own ids come from its hand-written R.java (pinned through a generated public.xml).
# Env: APP_PACKAGE FRAMEWORK_RES BASEDIR TARGET
set -euo pipefail
out=$TARGET/aapt
gen=$TARGET/generated-sources/aapt
rm -rf "$out" "$gen"; mkdir -p "$out/app-res" "$gen"

# 1) app resources + public.xml derived from the hand-written R.java (keeps every id as written there)
cp -r "$BASEDIR/src/main/res/." "$out/app-res/"
mkdir -p "$out/app-res/values"
rjava="$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java"
awk '
  /class[ \t]+[a-z]+[ \t]*\{/ { match($0, /class[ \t]+[a-z]+/); t = substr($0, RSTART, RLENGTH); sub(/class[ \t]+/, "", t) }
  /static (final )?int [A-Za-z0-9_]+[ \t]*=[ \t]*0x7f[0-9a-fA-F]+/ {
    s = $0; sub(/.*static (final )?int[ \t]+/, "", s); n = s; sub(/[ \t]*=.*/, "", n)
    id = s; sub(/[^=]*=[ \t]*/, "", id); sub(/[ \t]*;.*/, "", id)
    if (t == "style") gsub(/_/, ".", n)   # R field Theme_App <- style Theme.App
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, id
  }' "$rjava" > "$out/public.body"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$out/public.body"; echo '</resources>'; } \
  > "$out/app-res/values/public.xml"

# 2) AAR resources: every unpacked AAR with a res/ folder is an overlay; every AAR with a
#    non-empty R.txt gets an R class in its manifest package (--extra-packages)
#    aapt v1 predates some aapt2 syntax found in AAR values: rewrite it in a copy.
#    Debian's framework-res.apk is API 29: android: attributes newer than that (e.g. android:lStar, API 31)
#    cannot be linked, so their <attr>/<item> lines are dropped from the library copies.
aapt dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n -E 's#.*spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):.*#\1#p' | sort -u > "$out/framework-attrs.txt"
sargs=(); pkgs=()
for d in "$TARGET"/aar/all/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    lib=$out/lib-res/$(basename "$d")
    mkdir -p "$lib"; cp -r "$d/res/." "$lib/"
    find "$lib" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    grep -rhoE '"android:[A-Za-z0-9_]+"' "$lib" --include='*.xml' 2>/dev/null | tr -d '"' | sed 's/^android://' | sort -u \
      | comm -23 - "$out/framework-attrs.txt" > "$out/missing.tmp" || true
    while read -r a; do
      # only attributes are a problem (android:color/... resources of other types resolve or fail on their own)
      find "$lib" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e "/<attr name=\"android:$a\"[^>]*\/>/d" -e "/<item name=\"android:$a\">.*<\/item>/d"
      echo "$(basename "$d"): dropped android:$a (newer than framework-res.apk)" >> "$out/dropped-attrs.txt"
    done < "$out/missing.tmp"; rm -f "$out/missing.tmp"
    sargs+=(-S "$lib")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: $(( ${#sargs[@]} / 2 )) AAR res dirs; --extra-packages $extra"

# 3) test manifest = app manifest + the <activity> of androidx.compose.ui:ui-test-manifest (the host
#    activity of createComposeRule()); no other library manifest is merged
manifest=$out/AndroidManifest.xml
: > "$out/test-activities.xml"
for m in "$TARGET"/aar/all/ui-test-manifest-*/AndroidManifest.xml; do
  [ -f "$m" ] && awk '/<activity/ {on=1} on {print} on && (/\/>/ || /<\/activity>/) {on=0}' "$m" >> "$out/test-activities.xml"
done
awk -v f="$out/test-activities.xml" '/<\/application>/ { while ((getline l < f) > 0) print l } {print}' \
  "$BASEDIR/src/main/AndroidManifest.xml" > "$manifest"

# 4) one aapt run: resource table + R.java for the app package and each library package
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res"; exit 1; }
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -I "$FRAMEWORK_RES" \
  -S "$out/app-res" "${sargs[@]}" \
  -A "$BASEDIR/src/main/assets" \
  --extra-packages "$extra" \
  --min-sdk-version 21 --target-sdk-version 35 \
  -J "$gen" -F "$out/resources.ap_" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }

# 5) the app's R stays hand-written: check aapt gave the same ids, then drop aapt's copy
appr="$gen/${APP_PACKAGE//.//}/R.java"
triples() { awk '
  /class[ \t]+[a-z]+[ \t]*\{/ { match($0, /class[ \t]+[a-z]+/); t = substr($0, RSTART, RLENGTH); sub(/class[ \t]+/, "", t) }
  /static (final )?int [A-Za-z0-9_]+[ \t]*=[ \t]*0x7f[0-9a-fA-F]+/ {
    s = $0; sub(/.*static (final )?int[ \t]+/, "", s); n = s; sub(/[ \t]*=.*/, "", n)
    id = s; sub(/[^=]*=[ \t]*/, "", id); sub(/[ \t]*;.*/, "", id); print t "." n "=" tolower(id) }' "$1" | sort; }
triples "$rjava" > "$out/ids.handwritten"; triples "$appr" > "$out/ids.aapt"
if ! comm -23 "$out/ids.handwritten" "$out/ids.aapt" > "$out/ids.mismatch" || [ -s "$out/ids.mismatch" ]; then
  echo "aapt: these hand-written R ids were NOT kept by aapt:"; cat "$out/ids.mismatch"; exit 1
fi
echo "aapt: all $(wc -l < "$out/ids.handwritten") hand-written R ids match the resource table"
cp "$appr" "$out/R.app-generated.java"; rm "$appr"
echo "aapt: wrote $out/resources.ap_ and $(find "$gen" -name R.java | wc -l) library R.java files"
