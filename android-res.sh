#!/bin/bash
# Android resources for a plain-Maven build; exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aars (main) and target/test-aars (test).
#  1. unpacks each AAR: classes.jar and libs/*.jar -> target/classes (test AARs: target/test-classes)
#  2. aapt (v1, Debian package "aapt") compiles src/main/res + the AARs' res against the framework:
#       R.java of the app package and of APP_EXTRA_PKGS  -> target/generated-sources/r
#       resources apk for Robolectric                   -> target/resources.ap_
#  3. R.java of each AAR package whose classes use its R: a stub whose inner classes extend the
#     app's (static fields are inherited, so the AARs' getstatic finds them; javac stays fast)
#  4. com/android/tools/test_config.properties, which tells Robolectric where the above are
# Newer AARs use framework resources that the -I framework lacks (Debian's framework-res.apk is API 29;
# core >= 1.7 has android:lStar (API 31), Material's -v31 colours use @android:color/system_*):
#  - an AAR whose folders qualified -vNN (NN > 29: values-v31, color-v31, ...) name a framework resource
#    the -I lacks loses all those folders (they refer to each other; the unqualified resources stay)
#  - in other values files: <attr name="android:X"/> in a declare-styleable, a style <item name="android:X">,
#    or a one-line value "@android:T/N" naming one: the line is dropped; other res files: the build stops
#  - for each dropped styleable entry S_android_X, R.styleable gets S_android_X = S_X (the library's own
#    attr of the same name, e.g. ColorStateListItem_lStar), so the AARs' getstatic still finds a field:
#    nothing on this framework can set android:X, so reading the app attr is what the library does anyway
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
APP_PKG=com.dradano.server.mariadb           # package of src/main/AndroidManifest.xml
APP_EXTRA_PKGS=com.dradano.server.library     # the shared library's R: the same resources
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}  # framework resources to link against
T=$PWD/target GEN=$PWD/target/generated-sources/r

rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

RES=() LIB_PKGS=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test-aars/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$jar" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 rejects what aapt2 accepts: a format on a framework attr, <id name=.../>,
    # a fraction as <dimen>, a forward reference "@id/x" to an id made later by "@+id/x"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<dimen name="([^"]*)">([-0-9.]+%p?)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    # aapt v1 has no <macro> (Material 1.6+): put each macro's value where @macro/name is used
    macros=$(sed -n 's/.*<macro name="\([^"]*\)">\([^<]*\)<\/macro>.*/s|@macro\/\1\\([^a-zA-Z0-9_]\\)|\2\\1|g/p' "$d"/res/values*/*.xml)
    if [ -n "$macros" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -e "$macros" -e 's/<macro [^>]*>[^<]*<\/macro>//g' {} +
    fi
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if unzip -p "$jar" '*.class' | grep -aF "${pkg//.//}/R\$" >/dev/null; then LIB_PKGS+=("$pkg"); break; fi
  done
done

# names the framework has (attr/lStar, color/system_accent1_0, ...), then drop what refers to any it lacks
aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' > "$T/framework-names.txt"
[ -s "$T/framework-names.txt" ] || { echo "no resource names read from $FRAMEWORK" >&2; exit 1; }
python3 - "$T/framework-names.txt" "$T/dropped-styleable-attrs.txt" "$T"/aar/*/res <<'PY'
import os, re, sys
have = set(open(sys.argv[1]).read().split())
dropped_out, roots = sys.argv[2], sys.argv[3:]
ref = re.compile(r'[@?]android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)')
def missing(text):  # framework names used in text that the framework lacks
    out = set()
    for t, n in ref.findall(text):
        if not (t or 'attr') + '/' + n in have: out.add((t or 'attr') + '/' + n)
    for n in re.findall(r'\bandroid:([A-Za-z0-9_]+)\s*=', text):
        if 'attr/' + n not in have: out.add('attr/' + n)
    return out
dropped, log = [], []
import shutil
newer = lambda folder: (lambda q: bool(q) and int(q.group(1)) > 29)(re.search(r'-v(\d+)(?:-|$)', folder))
for root in roots:
    # an AAR whose -vNN (NN > 29) folders name any: all its -vNN folders go (they refer to each other)
    vdirs = [os.path.join(root, d) for d in os.listdir(root) if newer(d)]
    bad = sorted(set().union(*[missing(open(os.path.join(d, f), encoding='utf-8').read())
                               for d in vdirs for f in os.listdir(d) if f.endswith('.xml')] or [set()]))
    if bad:
        for d in vdirs: shutil.rmtree(d)
        log.append('%s: dropped %s (%s)' % (root, ', '.join(sorted(os.path.basename(d) for d in vdirs)), ', '.join(bad)))
    for dp, _, files in os.walk(root):
        folder = os.path.basename(dp)
        for f in files:
            if not f.endswith('.xml'): continue
            path = os.path.join(dp, f); s = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                styleable = None; keep = []; changed = False
                for line in s.split('\n'):
                    m = re.search(r'<declare-styleable name="([^"]+)"', line)
                    if m: styleable = m.group(1)
                    if '</declare-styleable>' in line: styleable = None
                    a = re.search(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>', line)
                    if a and 'attr/' + a.group(1) not in have:
                        if styleable: dropped.append((styleable, a.group(1)))
                        changed = True; log.append('%s: <attr android:%s> in %s' % (path, a.group(1), styleable)); continue
                    it = re.search(r'<item name="android:([A-Za-z0-9_]+)"', line)
                    if it and 'attr/' + it.group(1) not in have:
                        changed = True; log.append('%s: item android:%s' % (path, it.group(1))); continue
                    if re.search(r'<(\w+)\b[^>]*>.*</\1>', line) and missing(line):
                        changed = True; log.append('%s: %s' % (path, line.strip())); continue
                    keep.append(line)
                if changed: open(path, 'w', encoding='utf-8').write('\n'.join(keep))
                left = missing('\n'.join(keep))
                if left: sys.exit('%s still names %s (not on one line?)' % (path, sorted(left)))
            else:
                m = missing(s)
                if m: sys.exit('%s names %s, which the framework lacks' % (path, sorted(m)))
with open(dropped_out, 'w') as o:
    for s, a in sorted(set(dropped)): o.write('%s %s\n' % (s, a))
print('android-res: %d framework-newer references dropped (%s)' % (len(log), sys.argv[1]))
with open(os.path.join(os.path.dirname(dropped_out), 'dropped-framework-refs.log'), 'w') as o: o.write('\n'.join(log) + '\n')
PY

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" -J "$GEN" --extra-packages "$APP_EXTRA_PKGS" -F "$T/resources.ap_"

APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$APP_R"
# styleable entries dropped above: alias S_android_X to the library's own S_X
aliases=""
while read -r s a; do
  v=$(sed -n "s/^ *public static final int ${s}_${a} = \([0-9]*\);/\1/p" "$APP_R")
  if [ -n "$v" ]; then
    aliases+="        public static final int ${s}_android_${a} = $v; \/\/ = ${s}_${a}\n"
  else
    echo "android-res: warning: no ${s}_${a} to stand for dropped ${s}_android_${a}" >&2
  fi
done < "$T/dropped-styleable-attrs.txt"
[ -z "$aliases" ] || sed -i "s/^\( *public static class styleable {\)\$/\1\n$aliases/" "$APP_R"
for pkg in $(printf '%s\n' "${LIB_PKGS[@]}" | sort -u); do
  mkdir -p "$GEN/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    sed -n "s/^ *public static class \([a-z]*\) {.*/  public static final class \1 extends $APP_PKG.R.\1 {}/p" "$APP_R"
    echo "}"; } > "$GEN/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
# consumed: the next build copies the AARs afresh, so no stale version is left behind
rm -rf "$T/aars" "$T/test-aars"
