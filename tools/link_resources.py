#!/usr/bin/env python3
"""Build step: unpacks the AARs that Maven copied to target/aar, puts their classes on the class
paths, links the app's and the libraries' resources with Debian's aapt (R for every package and the
resources apk), and writes the config that Robolectric reads.

Usage: link_resources.py <project dir> <target dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalleto.thinkark.audiohelper"


def unpack_aars(target):
    unpacked = os.path.join(target, "aar-unpacked")
    shutil.rmtree(unpacked, ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(unpacked, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        # Test-only AARs (androidx.test) go to the test classes.
        classes_dir = os.path.join(target, "test-classes" if name.startswith("androidx.test") else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            libraries.append((package, res))
    return libraries


ATTR = re.compile(r'<attr\s([^>]*?)(/>|>(.*?)</attr>)', re.S)
NAME = re.compile(r'name="([^"]+)"')
STYLEABLE = re.compile(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', re.S)


def fix_values(text, defined):
    """Rewrites one values file so that aapt v1 links it beside the other libraries."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)

    def attr(match):
        rest, _, body = match.groups()
        name = NAME.search(rest).group(1)
        if name.startswith("android:"):
            return '<attr name="%s"/>' % name
        is_definition = "format=" in rest or (body is not None and body.strip())
        if not is_definition:
            return match.group(0)
        if name in defined:
            return '<attr name="%s"/>' % name
        defined.add(name)
        return match.group(0)

    text = ATTR.sub(attr, text)

    def styleable(match):
        head, body, tail = match.groups()
        seen = set()

        def once(m):
            name = NAME.search(m.group(1)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return m.group(0)

        return head + ATTR.sub(once, body) + tail

    return STYLEABLE.sub(styleable, text)


def fix_resources(app_res, libraries):
    defined = set()
    for path in glob.glob(os.path.join(app_res, "values*", "*.xml")):
        for match in ATTR.finditer(open(path, encoding="utf-8").read()):
            defined.add(NAME.search(match.group(1)).group(1))
    for _, res in libraries:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            if os.path.basename(os.path.dirname(path)).startswith("values"):
                text = fix_values(text, defined)
            else:
                text = text.replace("@id/", "@+id/")
            open(path, "w", encoding="utf-8").write(text)


def main():
    project, target = sys.argv[1], sys.argv[2]
    os.makedirs(os.path.join(target, "classes"), exist_ok=True)
    os.makedirs(os.path.join(target, "test-classes"), exist_ok=True)
    libraries = unpack_aars(target)
    app_res = os.path.join(project, "src", "main", "res")
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    fix_resources(app_res, libraries)

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", r_dir, "-M", manifest,
               "-I", FRAMEWORK, "-F", apk, "-S", app_res]
    for _, res in libraries:
        command += ["-S", res]
    packages = sorted({package for package, _ in libraries} - {APP_PACKAGE})
    if packages:
        command += ["--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as config:
        config.write("android_merged_manifest=%s\n" % manifest)
        config.write("android_resource_apk=%s\n" % apk)
        config.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
