#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (runtime) and
target/test-aars (test only), puts their classes on the class path (target/classes resp.
target/test-classes), rewrites the few AAR values that Debian's aapt (v1, API 29) rejects,
then runs aapt once: it packages the app's resources and assets into target/resources.ap_
and writes every R class (the app's and each AAR's package) to target/generated-sources/r.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

base, target = sys.argv[1], sys.argv[2]
unpacked = os.path.join(target, "aar-unpacked")
shutil.rmtree(unpacked, ignore_errors=True)


def unpack_classes(aar_zip, dest):
    os.makedirs(dest, exist_ok=True)
    for name in aar_zip.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            with zipfile.ZipFile(aar_zip.open(name)) as jar:
                for entry in jar.namelist():
                    if entry.endswith(".class"):
                        jar.extract(entry, dest)


def fix_values(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
    new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
    new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                 r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


res_dirs, packages, ids = [], [], set()
main_aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, "test-aars", "*.aar")))
             if os.path.basename(a) not in main_names]

for aar in main_aars + test_aars:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        classes = os.path.join(target, "classes" if aar in main_aars else "test-classes")
        unpack_classes(z, classes)
        if aar not in main_aars:
            continue
        for entry in z.namelist():
            if entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                z.extract(entry, out)
    manifest = os.path.join(out, "AndroidManifest.xml")
    if os.path.exists(manifest):
        with open(manifest, encoding="utf-8") as f:
            m = re.search(r'package="([^"]+)"', f.read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
    rtxt = os.path.join(out, "R.txt")
    if os.path.exists(rtxt):
        with open(rtxt, encoding="utf-8") as f:
            ids.update(l.split()[2] for l in f if l.startswith("int id "))
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        for d in os.listdir(res):
            m = re.search(r"-v(\d+)$", d)
            if m and int(m.group(1)) >= 30:
                shutil.rmtree(os.path.join(res, d))
        for values in glob.glob(os.path.join(res, "values*", "*.xml")):
            fix_values(values)
        res_dirs.append(res)

# Every id the AARs name, declared up front so forward @id/ references resolve.
ids_res = os.path.join(unpacked, "_ids", "res", "values")
os.makedirs(ids_res)
with open(os.path.join(ids_res, "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids))
            + "</resources>\n")

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
       "-S", os.path.join(base, "src/main/res")]
for res in res_dirs + [os.path.dirname(ids_res)]:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(base, "src/main/assets"), "-J", gen,
        "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(packages)]
sys.exit(subprocess.call(cmd))
