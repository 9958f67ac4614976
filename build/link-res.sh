#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs (target/aars) through Debian's aapt:
# writes the library R classes, the resource APK that Robolectric loads and its test_config,
# and unpacks every AAR's classes.jar into target/classes.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() pkgs=()
for file in "$T"/aars/*.aar; do
  name=$(basename "$file" .aar); aar="$T/aars/$name"
  rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$T/aar-res/$name"
  res_args+=(-S "$T/aar-res/$name")
done

# Debian's framework is API 29: resources for API 30 and above are left out.
find "$T/aar-res" -maxdepth 2 -type d -regex '.*-v3[0-9]+' -exec rm -rf {} +

# aapt v1 reads no <macro> elements (material 1.8.0): put each value in place of @macro/NAME.
# android:lStar (API 31) is not in Debian's API 29 framework: drop the items that use it.
python3 - "$T/aar-res" <<'EOF'
import os, re, sys
root = sys.argv[1]
macros = {}
files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
for f in files:
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[m.group(1)] = m.group(2).strip()
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', t)
    t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
    t = re.sub(r'\s*android:lStar="[^"]*"', '', t)
    # <id name=".."/> is read as <item type="id" name=".."/>; a styleable names each attr once
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'(<dimen name="m3_fab_corner_size">)30%(</dimen>)', r'\g<1>16dp\2', t)  # no fractions in aapt v1
    if '/layout' in f: t = t.replace('="@id/', '="@+id/')  # aapt v1 reads no forward id references
    def dedupe(m):
        seen = set()
        def one(a):
            if a.group(1) in seen: return ''
            seen.add(a.group(1)); return a.group(0)
        return re.sub(r'\s*<attr name="([^"]+)"\s*/>', one, m.group(0))
    t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
EOF

# The given androidx.coordinatorlayout.R keeps its attrs at type 0x03. aapt v1 takes a type that no
# public.xml places into the first free slot, and wants attr first: give every other type found in
# the res folders its own free type id (0x01 and 0x02 stay empty) through one pinned resource.
mkdir -p "$T/aar-res/type-ids/values"
python3 - src/main/res "$T/aar-res" > "$T/aar-res/type-ids/values/public.xml" <<'EOF'
import os, re, sys
pinned = {m.group(1): int(m.group(2), 16) >> 16 & 0xff for m in re.finditer(
    r'<public type="(\w+)" name="[^"]+" id="(0x[0-9a-f]+)"', open(sys.argv[1] + '/values/public.xml').read())}
found = {}
for root in sys.argv[1:]:
    for d, _, fs in sorted(os.walk(root)):
        kind = os.path.basename(d).split('-')[0]
        for f in sorted(fs):
            if kind != 'values':
                found.setdefault(kind, f.split('.')[0]); continue
            for m in re.finditer(r'<([\w-]+)\b([^>]*?)\bname="([^"]+)"', open(os.path.join(d, f), encoding='utf-8').read()):
                tag, attrs, name = m.groups()
                t = re.search(r'type="(\w+)"', attrs)
                kind2 = t.group(1) if tag == 'item' and t else {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'item' and not t or kind2 in ('declare-styleable', 'public', 'enum', 'flag', 'eat-comment', 'macro'): continue
                found.setdefault(kind2, name)
free = (i for i in range(3, 0x40) if i not in pinned.values())
print('<resources>')
for kind, name in sorted(found.items()):
    if kind not in pinned:
        print('    <public type="%s" name="%s" id="0x7f%02x0000" />' % (kind, name, next(free)))
print('</resources>')
EOF
res_args+=(-S "$T/aar-res/type-ids")

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^fr\.selbelor\.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# put android:lStar (0x01010647, known to the API 35 runtime) back in ColorStateListItem, as androidx.core reads it
python3 - "$T/generated-sources/r" <<'EOF'
import os, re, sys
for d, _, fs in os.walk(sys.argv[1]):
    for f in (os.path.join(d, x) for x in fs):
        s = open(f, encoding='utf-8').read()
        m = re.search(r'(int\[\] ColorStateListItem = \{)([^}]*)\}', s)
        if not m: continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-f]+', m.group(2))]
        at = sum(1 for i in ids if i < 0x01010647)
        ids.insert(at, 0x01010647)
        s = s[:m.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + s[m.end(2):]
        s = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);', lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= at)) + ';', s)
        s = s.replace('public static int ColorStateListItem_alpha', 'public static int ColorStateListItem_android_lStar = %d;\n        public static int ColorStateListItem_alpha' % at)
        open(f, 'w', encoding='utf-8').write(s)
EOF

# the given R classes stay: drop aapt's copies of them
rm -f "$T/generated-sources/r/fr/selbelor/app/R.java" "$T/generated-sources/r/androidx/coordinatorlayout/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=fr.selbelor.app
EOF
