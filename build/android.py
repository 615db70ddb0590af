#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the Android part that Maven can't do.

1. Copies src/main/java to target/main-src, less the files of the pom's exclude list (argv[1]).
2. Unpacks the AARs that copy-dependencies left in target/aars/{main,test}: their jars into target/classes or
   target/test-classes, their res/ into a copy that Debian's aapt (API 29) can read.
3. Runs aapt: the resource apk target/resources.ap_ and the R classes of the app and of every AAR.
4. Writes com/android/tools/test_config.properties, by which Robolectric finds the app's resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29


def sources(excludes):
    src, dst = os.path.join(ROOT, "src/main/java"), os.path.join(T, "main-src")
    shutil.rmtree(dst, ignore_errors=True)
    skip = {e.strip() for e in excludes.split() if e.strip()}
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            if rel not in skip:
                os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, f), os.path.join(dst, rel))


def unjar(data, out):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if (n.endswith(".class") and not n.startswith("META-INF/")) or n.endswith(".kotlin_module"):
                z.extract(n, out)


def fix_values(text, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>|<macro\b[^>]*/>", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<item name="android:lStar"[^>]*>[^<]*</item>', "", text)

    def styleable(m):
        seen, out = set(), []
        for a in re.finditer(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", m.group(2), flags=re.S):
            tag = a.group(0)
            name = re.search(r'name="([^"]+)"', tag).group(1)
            if name == "android:lStar":
                tag, name = '<attr name="android_lStar" format="float"/>', "android_lStar"
            elif name.startswith("android:"):
                tag = '<attr name="%s"/>' % name
            if name not in seen:
                seen.add(name)
                out.append(tag)
        return m.group(1) + "\n".join(out) + "</declare-styleable>"

    text = re.sub(r"(<declare-styleable\b[^>]*[^/]>)(.*?)</declare-styleable>", styleable, text, flags=re.S)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def prepare_res(src, dst):
    macros = {}
    for f in glob.glob(os.path.join(src, "values*/*.xml")):
        for m in re.finditer(r'<macro\s+name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), flags=re.S):
            macros[m.group(1)] = m.group(2).strip()
    for d in os.listdir(src):
        v = re.search(r"-v(\d+)$", d)
        if v and int(v.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            p, q = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith(".xml"):
                shutil.copy2(p, q)
                continue
            text = open(p, encoding="utf-8").read()
            if d.startswith("values"):
                text = fix_values(text, macros)
            else:
                text = inline_macros(re.sub(r'"@id/', '"@+id/', text), macros)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            open(q, "w", encoding="utf-8").write(text)


def aars():
    """Unpacks every AAR; gives (package, prepared res folder) of the main ones."""
    libs = []
    for kind, classes in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aars", kind, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            out = os.path.join(T, classes)
            with zipfile.ZipFile(aar) as z:
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        unjar(z.read(n), out)
                if kind == "test":
                    continue
                pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                if not res:
                    continue
                raw = os.path.join(T, "aar-raw", name)
                shutil.rmtree(raw, ignore_errors=True)
                for n in res:
                    z.extract(n, raw)
                prepared = os.path.join(T, "aar-res", name)
                shutil.rmtree(prepared, ignore_errors=True)
                prepare_res(os.path.join(raw, "res"), prepared)
                libs.append((pkg, prepared))
    return libs


def aapt(libs):
    order = lambda l: (0 if "material" in l[1] else 1 if "appcompat-1" in l[1] else 2, l[1])
    libs = sorted(libs, key=order)
    gen = os.path.join(T, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    assets = os.path.join(ROOT, "src/main/assets")
    if not os.path.isdir(assets):
        assets = os.path.join(T, "assets")
        os.makedirs(assets, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "--custom-package", "br.lorbevex.app", "--extra-packages", ":".join(sorted({p for p, _ in libs})),
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for _, res in libs:
        cmd += ["-S", res]
    cmd += ["-A", assets, "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    return assets


def test_config(assets):
    d = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=br.lorbevex.app\n")


if __name__ == "__main__":
    sources(sys.argv[1] if len(sys.argv) > 1 else "")
    test_config(aapt(aars()))
