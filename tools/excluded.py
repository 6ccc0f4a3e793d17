#!/usr/bin/env python3
"""Writes README's list of the files the pom excludes, each with why: the first symbols javac can't
find in it when every source is compiled together (or the excluded files it stands on).
Run after `mvn compile`: python3 tools/excluded.py"""
import glob, os, re, subprocess, tempfile

os.chdir(os.path.join(os.path.dirname(__file__), '..'))
pom = open('pom.xml').read()
ex = sorted(re.findall(r'<exclude>([^<]+)</exclude>', pom))
if not os.path.exists('target/cp.txt'):
    subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt',
                    '-Dmdep.includeScope=compile'], check=True)
files = glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True) \
    + glob.glob('target/gen/**/*.java', recursive=True)
with tempfile.TemporaryDirectory() as d:
    open(d + '/files', 'w').write('\n'.join(files))
    out = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '--release', '17',
                          '-d', d, '-cp', 'target/classes:' + open('target/cp.txt').read().strip(), '@' + d + '/files'],
                         capture_output=True, text=True).stderr
why = {}
for m in re.finditer(r'^src/main/java/(\S+\.java):\d+: error: (.*)\n(?:.*\n){0,3}?\s*symbol:\s+(?:class|variable|method)?\s*(\S+)', out, re.M):
    why.setdefault(m.group(1), [])
    if m.group(3) not in why[m.group(1)]:
        why[m.group(1)].append(m.group(3))
for m in re.finditer(r'^src/main/java/(\S+\.java):\d+: error: (.*)$', out, re.M):
    why.setdefault(m.group(1), [])
    if not why[m.group(1)]:
        why[m.group(1)].append(m.group(2))
left = [l.split(': ', 1) for l in open('tools/left-out.txt') if l.strip() and not l.startswith('#')]
lines = []
for f in ex:
    w = why.get(f)
    reason = next((r.strip() for p, r in left if f.startswith(p)), None)
    if reason:
        lines.append(f'- `{f}`: left out: {reason}')
    elif w:
        lines.append(f'- `{f}`: missing {", ".join(w[:4])}{" ..." if len(w) > 4 else ""}')
    else:
        lines.append(f'- `{f}`: stands on excluded files')
readme = open('README.md').read()
start, end = '<!-- excluded:start -->', '<!-- excluded:end -->'
readme = readme[:readme.index(start) + len(start)] + '\n' + '\n'.join(lines) + '\n' + readme[readme.index(end):]
open('README.md', 'w').write(readme)
print(len(ex), 'excluded')
