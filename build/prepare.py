#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
unpack the AARs' classes onto the class paths, build R.java + a resource .apk with Debian's aapt,
and write Robolectric's test_config.properties."""
import hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
aar_dir = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
gen = os.path.join(target, 'generated-sources', 'r')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
framework = '/usr/share/android-framework-res/framework-res.apk'


def read_cp(name):
    text = open(os.path.join(target, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


cp_main, cp_test = read_cp('cp-main.txt'), read_cp('cp-test.txt')
aars = [p for p in cp_test if p.endswith('.aar')]
main_aars = set(p for p in cp_main if p.endswith('.aar'))

# 1. unpack every AAR once (stamp = the AAR list and this script)
stamp = hashlib.sha1(('\n'.join(aars) + '\nlayout 2').encode()).hexdigest()
stamp_file = os.path.join(aar_dir, '.stamp')
fresh = not (os.path.exists(stamp_file) and open(stamp_file).read() == stamp
             and os.path.isdir(classes) and os.path.exists(os.path.join(classes, '.aar-classes')))
if fresh:
    shutil.rmtree(aar_dir, ignore_errors=True)
    for aar in aars:
        out = os.path.join(aar_dir, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        dest = classes if aar in main_aars else test_classes
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        # aapt (API 29) fixes: bare <id name=".."/> and the API 31 android:lStar attribute
        for root, _, files in os.walk(os.path.join(out, 'res')):
            for f in files:
                if root.split(os.sep)[-1].startswith('values') and f.endswith('.xml'):
                    p = os.path.join(root, f)
                    s = open(p, encoding='utf-8').read()
                    t = re.sub(r'<id name=', '<item type="id" name=', s)
                    t = '\n'.join(l for l in t.split('\n') if 'android:lStar' not in l)
                    if t != s:
                        open(p, 'w', encoding='utf-8').write(t)
    open(os.path.join(classes, '.aar-classes'), 'w').write('')
    open(stamp_file, 'w').write(stamp)

apk = os.path.join(target, 'app-resources.apk')
test_manifest = os.path.join(target, 'test-manifest', 'AndroidManifest.xml')
h = hashlib.sha1(stamp.encode())
for root, dirs, files in os.walk(os.path.join(base, 'src', 'main')):
    dirs[:] = sorted(d for d in dirs if d != 'java')
    for f in sorted(files):
        h.update(os.path.join(root, f).encode() + open(os.path.join(root, f), 'rb').read())
r_stamp = os.path.join(gen, '.stamp')
built = not (os.path.exists(r_stamp) and open(r_stamp).read() == h.hexdigest() and os.path.exists(apk))
if built:
    # 2. manifest for aapt and Robolectric: the app's, plus the activities the AARs declare
    #    (ui-test-manifest's ComponentActivity, androidx.test's bootstrap activities)
    A = '{http://schemas.android.com/apk/res/android}'
    ET.register_namespace('android', A[1:-1])
    app = open(manifest, encoding='utf-8').read()
    extra = []
    for aar in aars:
        m = ET.parse(os.path.join(aar_dir, os.path.basename(aar)[:-4], 'AndroidManifest.xml')).getroot()
        for act in m.findall('application/activity'):
            if act.get(A + 'name', '').startswith('.'):
                act.set(A + 'name', m.get('package') + act.get(A + 'name'))
            extra.append(ET.tostring(act, encoding='unicode'))
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    open(test_manifest, 'w', encoding='utf-8').write(app.replace('</application>', '\n'.join(extra) + '\n    </application>'))

    # 3. R.java for the app and every library with resources, plus the resource apk
    pkg_re = re.compile(r'package="([^"]+)"')
    res_dirs, packages = [], []
    for aar in aars:
        out = os.path.join(aar_dir, os.path.basename(aar)[:-4])
        if os.path.isdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
        rtxt = os.path.join(out, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = pkg_re.search(open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
            if pkg not in packages:
                packages.append(pkg)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', test_manifest, '-S', os.path.join(base, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages), '-I', framework, '-F', apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    open(r_stamp, 'w').write(h.hexdigest())

cfg = os.path.join(test_classes, 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(cfg), exist_ok=True)
text = ('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.renvotia.app\n' % (apk, test_manifest))
if not os.path.exists(cfg) or open(cfg).read() != text:
    open(cfg, 'w').write(text)
print('prepare.py: %d AARs %s, resources %s' % (len(aars), 'unpacked' if fresh else 'cached', 'built' if built else 'cached'))
