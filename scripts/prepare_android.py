#!/usr/bin/env python3
"""Build step run by Maven before compiling (pom.xml, exec "prepare-android").

Maven only copies the AndroidX AARs and jars (target/android-libs/{main,test}). This script:
1. merges their classes into target/classes (test ones into target/test-classes), keeping each
   library's META-INF/*.kotlin_module and joining META-INF/services files;
2. stages the AARs' resources with the fixes Debian's aapt (API 29) needs;
3. runs aapt: R.java for the app and each library package into target/generated-sources/r and the
   resources package target/resources.ap_;
4. writes Robolectric's test_config.properties (target/test-config).
"""
import os
import re
import shutil
import subprocess
import zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = os.path.join(TARGET, 'generated-sources', 'r')
STAGE = os.path.join(TARGET, 'android-res')
LSTAR = 0x01010647  # android:attr/lStar, which framework-res 29 lacks


def merge_jar(data, name, out, services):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith('/') or entry.upper().startswith('META-INF/MANIFEST') or \
                    re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', entry):
                continue
            path = entry
            if entry.startswith('META-INF/') and entry.endswith('.kotlin_module'):
                path = 'META-INF/%s.kotlin_module' % name
            elif entry.startswith('META-INF/services/'):
                services.setdefault(entry, []).append(jar.read(entry))
                continue
            dest = os.path.join(out, path)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(jar.read(entry))


def merge_libs(kind, out):
    """Merges one folder of libraries into out; returns {package: staged res dir} of the AARs."""
    src = os.path.join(TARGET, 'android-libs', kind)
    stamp = os.path.join(out, '.android-libs-merged')
    merged = os.path.exists(stamp)
    services, res = {}, {}
    for lib in sorted(os.listdir(src)):
        name = os.path.splitext(lib)[0]
        path = os.path.join(src, lib)
        if lib.endswith('.jar'):
            if not merged:
                merge_jar(path, name, out, services)
            continue
        with zipfile.ZipFile(path) as aar:
            names = aar.namelist()
            if not merged:
                for i, entry in enumerate(n for n in names if n == 'classes.jar' or
                                          (n.startswith('libs/') and n.endswith('.jar'))):
                    merge_jar(aar.open(entry), '%s-%d' % (name, i), out, services)
            if kind == 'main' and any(n.startswith('res/') and not n.endswith('/') for n in names):
                package = re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml')).group(1)
                dest = os.path.join(STAGE, name)
                aar.extractall(dest, [n for n in names if n.startswith('res/')])
                res[package.decode()] = os.path.join(dest, 'res')
    for entry, parts in services.items():
        with open(os.path.join(out, entry), 'wb') as f:
            f.write(b'\n'.join(p.rstrip(b'\n') for p in parts) + b'\n')
    open(stamp, 'w').close()
    return res


def framework_resources():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True,
                          text=True, check=True).stdout
    return set(re.findall(r'android:(\w+/\w+):', dump))


def fix_res(res_dirs, known):
    """The fixes on the staged copy that aapt 29 needs (BUILD-NOTES.md): ids as items, and no
    style item, styleable attr or value that names a framework resource newer than API 29 (the
    base resources stay; a file other than values that names one is dropped)."""
    missing = lambda text: any(r not in known for r in re.findall(r'@android:(\w+/\w+)', text))
    for res in res_dirs:
        for folder in os.listdir(res):
            for file in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, file)
                if not file.endswith('.xml'):
                    continue
                text = open(path, encoding='utf-8').read()
                if not folder.startswith('values'):
                    if missing(text):
                        os.remove(path)
                    continue
                fixed = re.sub(r'<id name=', '<item type="id" name=', text)
                unknown = lambda m: m.group(0) if 'attr/' + m.group(1) in known else ''
                fixed = re.sub(r'<item name="android:(\w+)"[^>]*?(?:/>|>[^<]*</item>)', unknown, fixed)
                fixed = re.sub(r'<attr name="android:(\w+)"\s*/>', unknown, fixed)
                fixed = re.sub(r'<(\w+) [^>]*>[^<]*</\1>', lambda m: '' if missing(m.group(0)) else m.group(0), fixed)
                if fixed != text:
                    open(path, 'w', encoding='utf-8').write(fixed)


def put_back_lstar(java):
    """Puts android:lStar back into ColorStateListItem, which androidx.core reads by index."""
    text = open(java, encoding='utf-8').read()
    array = re.search(r'public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};', text)
    if not array:
        return
    ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', array.group(1))]
    indices = re.findall(r'public static final int (ColorStateListItem_\w+)\s*=\s*(\d+);', text)
    by_name = {name: ids[int(i)] for name, i in indices}
    by_name['ColorStateListItem_android_lStar'] = LSTAR
    ids = sorted(ids + [LSTAR])
    text = re.sub(r'public static final int ColorStateListItem_\w+\s*=\s*\d+;', '', text)
    constants = ''.join('\n        public static final int %s = %d;' % (n, ids.index(v))
                        for n, v in sorted(by_name.items()))
    array_text = 'public static final int[] ColorStateListItem = { %s };' % ', '.join(
        '0x%08x' % v for v in ids)
    text = text.replace(array.group(0), array_text + constants, 1)
    open(java, 'w', encoding='utf-8').write(text)


def main():
    os.makedirs(os.path.join(TARGET, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(TARGET, 'test-classes'), exist_ok=True)
    shutil.rmtree(STAGE, ignore_errors=True)
    res = merge_libs('main', os.path.join(TARGET, 'classes'))
    merge_libs('test', os.path.join(TARGET, 'test-classes'))
    fix_res(res.values(), framework_resources())

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.abspath(os.path.join(TARGET, 'resources.ap_'))
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
    for package in sorted(res):
        command += ['-S', res[package]]
    command += ['-I', FRAMEWORK, '-J', GEN, '--extra-packages', ':'.join(sorted(res)), '-F', apk]
    subprocess.run(command, check=True)
    for folder, _, files in os.walk(GEN):
        if 'R.java' in files:
            put_back_lstar(os.path.join(folder, 'R.java'))

    config = os.path.join(TARGET, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n'
                'android_custom_package=ru.elrorel.schedule\n'
                % (os.path.abspath('src/main/AndroidManifest.xml'), apk))


if __name__ == '__main__':
    main()
