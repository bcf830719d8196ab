#!/usr/bin/env python3
"""Android build step for a plain Maven build (no Android SDK, no Gradle).

Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
has written the resolved AAR list (dependency:list, absolute paths).

1. every AAR's classes.jar (+ libs/*.jar) is extracted into target/classes
   (compile/runtime AARs) or target/test-classes (test-scoped AARs), because
   Maven puts no AAR on a class path but always puts the output dirs there;
2. library res/ is copied, dropping references to framework attrs that the
   API-29 framework-res.apk lacks (android:lStar, android:windowSplashScreen*);
3. aapt1 compiles app + library resources into resources.ap_ and generates R
   for the app and every library package (--extra-packages);
4. the dropped declare-styleable attrs are put back into the generated R
   (id taken from android-all's android.R$attr), so library code that reads
   e.g. R.styleable.ColorStateListItem_android_lStar still links;
5. com/android/tools/test_config.properties is written for Robolectric.
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile

p = argparse.ArgumentParser()
p.add_argument("--deps", required=True)          # dependency:list output
p.add_argument("--work", required=True)          # target/android
p.add_argument("--classes", required=True)       # target/classes
p.add_argument("--test-classes", required=True)  # target/test-classes
p.add_argument("--gen", required=True)           # target/generated-sources/r
p.add_argument("--manifest", required=True)
p.add_argument("--res", required=True)
p.add_argument("--assets", required=True)
p.add_argument("--framework", required=True)     # framework-res.apk (API 29)
p.add_argument("--android-jar", required=True)   # android-all (for attr ids)
p.add_argument("--aapt", default="aapt")
a = p.parse_args()

os.makedirs(a.work, exist_ok=True)

# ---- 1. the resolved AARs -------------------------------------------------
aars = []  # (groupId, artifactId, version, scope, path)
for line in open(a.deps, encoding="utf-8"):
    line = line.strip()
    m = re.match(r"^([^:\s]+):([^:]+):aar:([^:]+):([^:]+):(/\S+\.aar)", line)
    if m:
        aars.append(m.groups())
if not aars:
    sys.exit("android_prep: no AAR found in " + a.deps)

stamp_text = "\n".join("|".join(x) for x in sorted(aars)).encode()
stamp_file = os.path.join(a.work, "aars.stamp")
fresh = not (os.path.exists(stamp_file) and open(stamp_file, "rb").read() == stamp_text
             and os.path.isdir(os.path.join(a.work, "aar")))

def extract_jar(zf_bytes_or_path, dest):
    with zipfile.ZipFile(zf_bytes_or_path) as jz:
        for n in jz.namelist():
            if n.endswith("/") or n.upper().startswith("META-INF/MANIFEST.MF"):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with jz.open(n) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)

libs = []  # (name, package, resdir)
import io
for g, art, ver, scope, path in aars:
    name = f"{g}.{art}-{ver}"
    d = os.path.join(a.work, "aar", name)
    if fresh or not os.path.isdir(d):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
        with zipfile.ZipFile(path) as z:
            z.extractall(d)
    dest = a.test_classes if scope == "test" else a.classes
    os.makedirs(dest, exist_ok=True)
    marker = os.path.join(dest, ".aar-" + name)
    if not os.path.exists(marker):
        jars = [os.path.join(d, "classes.jar")]
        libdir = os.path.join(d, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
        for j in jars:
            if os.path.isfile(j):
                extract_jar(j, dest)
        open(marker, "w").close()
    man = os.path.join(d, "AndroidManifest.xml")
    pkg = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read()).group(1)
    res = os.path.join(d, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        libs.append((name, pkg, res))
open(stamp_file, "wb").write(stamp_text)

# ---- 2. framework attrs known to aapt1, filter library res ----------------
fw_attrs_file = os.path.join(a.work, "framework-public-attrs.txt")
if not os.path.exists(fw_attrs_file):
    dump = subprocess.run([a.aapt, "dump", "resources", a.framework], capture_output=True,
                          text=True, check=True).stdout
    names = sorted(set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+): flags=0x40000000", dump)))
    open(fw_attrs_file, "w").write("\n".join(names))
fw_attrs = set(open(fw_attrs_file).read().split())

# ids of newer framework attrs, from android-all's android.R$attr
attr_ids = {}
javap = subprocess.run(["javap", "-cp", a.android_jar, "-constants", "android.R$attr"],
                       capture_output=True, text=True, check=True).stdout
for n, v in re.findall(r"public static final int (\w+) = (-?\d+);", javap):
    attr_ids[n] = int(v) & 0xFFFFFFFF

filtered_root = os.path.join(a.work, "res")
shutil.rmtree(filtered_root, ignore_errors=True)
styleable_adds = {}  # styleable -> set(attr)
dropped = set()
ATTR_REF = re.compile(r'android:(\w+)')
for name, pkg, res in libs:
    out = os.path.join(filtered_root, name)
    shutil.copytree(res, out)
    for root, _, files in os.walk(out):
        for f in files:
            fp = os.path.join(root, f)
            if not f.endswith(".xml"):
                continue
            txt = open(fp, encoding="utf-8").read()
            new = txt
            if os.path.basename(root).startswith("values"):
                # aapt2-only syntax that aapt1 rejects
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', new)
                new = re.sub(r'<attr name="(android:\w+)" format="[^"]*"', r'<attr name="\1"', new)
            if os.path.basename(root).startswith("layout"):
                # aapt2 resolves a forward @id/ reference inside a layout; aapt1 needs @+id/
                new = new.replace('="@id/', '="@+id/')
            unknown = {x for x in ATTR_REF.findall(txt) if x not in fw_attrs and x in attr_ids}
            if not unknown:
                if new != txt:
                    open(fp, "w", encoding="utf-8").write(new)
                continue
            for x in unknown:
                for sm in re.finditer(r'<declare-styleable name="(\w+)"\s*>(.*?)</declare-styleable>', new, re.S):
                    if re.search(r'<attr name="android:%s"' % x, sm.group(2)):
                        styleable_adds.setdefault(sm.group(1), set()).add(x)
                new = re.sub(r'\s*<attr name="android:%s"\s*/>' % x, "", new)
                new = re.sub(r'\s*<item name="android:%s"[^>]*>.*?</item>' % x, "", new, flags=re.S)
                new = re.sub(r'\s+android:%s="[^"]*"' % x, "", new)
                dropped.add(x)
            open(fp, "w", encoding="utf-8").write(new)
if dropped:
    print("android_prep: dropped framework attrs unknown to API-29 aapt:", " ".join(sorted(dropped)))

# ---- 3. aapt1 ----------------------------------------------------------------
app_pkg = re.search(r'package="([^"]+)"', open(a.manifest, encoding="utf-8").read()).group(1)
extra = []
for _, pkg, _ in libs:
    if pkg != app_pkg and pkg not in extra:
        extra.append(pkg)
shutil.rmtree(a.gen, ignore_errors=True)
os.makedirs(a.gen)
apk = os.path.join(a.work, "resources.ap_")
cmd = [a.aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", a.manifest, "-I", a.framework, "-J", a.gen, "-F", apk,
       "-S", a.res]
for name, _, _ in libs:
    cmd += ["-S", os.path.join(filtered_root, name)]
if os.path.isdir(a.assets):
    cmd += ["-A", a.assets]
if extra:
    cmd += ["--extra-packages", ":".join(extra)]
open(os.path.join(a.work, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr)
    sys.exit("android_prep: aapt failed (command in %s/aapt-command.txt)" % a.work)

# ---- 4. put dropped styleable attrs back into R -----------------------------
def patch_r(path):
    src = open(path, encoding="utf-8").read()
    for sty, xs in styleable_adds.items():
        m = re.search(r"(public static final int\[\] %s = \{)(.*?)(\};)" % sty, src, re.S)
        if not m:
            continue
        ids = [int(h, 16) for h in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
        new_ids = sorted(set(ids) | {attr_ids[x] for x in xs})
        remap = {i: new_ids.index(v) for i, v in enumerate(ids)}
        body = "\n            " + ", ".join("0x%08x" % v for v in new_ids) + "\n        "
        src = src[:m.start(2)] + body + src[m.end(2):]
        def fix(fm):
            return "%s%s = %d;" % (fm.group(1), fm.group(2), remap[int(fm.group(3))])
        src = re.sub(r"(public static final int %s_)(\w+) = (\d+);" % sty, fix, src)
        adds = "".join("        public static final int %s_android_%s = %d;\n"
                       % (sty, x, new_ids.index(attr_ids[x])) for x in sorted(xs))
        src = src.replace("        public static final int[] %s = {" % sty,
                          adds + "        public static final int[] %s = {" % sty, 1)
    open(path, "w", encoding="utf-8").write(src)

if styleable_adds:
    for root, _, files in os.walk(a.gen):
        for f in files:
            if f == "R.java":
                patch_r(os.path.join(root, f))

# ---- 5. Robolectric's test_config.properties --------------------------------
cfg_dir = os.path.join(a.test_classes, "com", "android", "tools")
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.abspath(a.manifest))
    f.write("android_merged_resources=%s\n" % os.path.abspath(a.res))
    f.write("android_merged_assets=%s\n" % os.path.abspath(a.assets))
    f.write("android_resource_apk=%s\n" % os.path.abspath(apk))
    f.write("android_custom_package=%s\n" % app_pkg)
print("android_prep: %d AARs, %d with res, R for %s + %d library packages"
      % (len(aars), len(libs), app_pkg, len(extra)))
