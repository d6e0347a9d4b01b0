#!/usr/bin/env python3
"""Rewrites the pom's exclusion list to the files under src/main/java and stubs/ that don't compile yet: compiles the rest,
moves each file javac reports an error in onto the list, and repeats until what is left compiles.
Run after `mvn -B -q generate-sources` and `bash tools/compile-all.sh` (which writes target/cp.txt)."""
import glob, os, re, subprocess
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
cp = 'target/classes:' + open('target/cp.txt').read().strip()
files = sorted(glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True))
extra = glob.glob('target/generated-sources/android-r/**/*.java', recursive=True)
bad = set()
while True:
    ok = [f for f in files if f not in bad]
    open('target/ok-files.txt', 'w').write('\n'.join(ok + extra))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '-encoding', 'UTF-8', '-Xmaxerrs', '1000000', '-d', 'target/excl-check',
                        '-cp', cp, '@target/ok-files.txt'], capture_output=True, text=True)
    errs = set(re.findall(r'^((?:src/main/java|stubs)/\S+?\.java):\d+: error', r.stdout + r.stderr, re.M))
    if not errs:
        if r.returncode != 0 and not bad >= set(files):
            print(r.stdout + r.stderr); raise SystemExit('javac failed without a file to exclude')
        break
    bad |= errs
    print(f'{len(errs)} more files excluded ({len(bad)} in all)')
pom = open('pom.xml').read()
lines = ''.join(f'            <exclude>{os.path.relpath(f, "stubs" if f.startswith("stubs/") else "src/main/java")}</exclude>\n' for f in sorted(bad))
pom = re.sub(r'(<excludes>\n)(?:\s*<exclude>.*</exclude>\n)*', lambda m: m.group(1) + lines, pom)
open('pom.xml', 'w').write(pom)
print(f'{len(files) - len(bad)} of {len(files)} files compile; {len(bad)} excluded')
