"""Finds the largest set of sources that compiles (files in tools/left-out.txt stay out) by
excluding every file javac reports an error in, until none is left; with WRITE=1 it rewrites the pom's
exclude list to that set. Needs one `mvn compile` first (target/classes, target/gen, target/cp.txt)."""
import re, subprocess, glob, os
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
cp='target/classes:'+open('target/cp.txt').read().strip()
lo=[l.split(': ',1)[0] for l in open('tools/left-out.txt') if l.strip() and not l.startswith('#')]
allf=glob.glob('src/main/java/**/*.java', recursive=True)
extra=glob.glob('stubs/**/*.java', recursive=True)+glob.glob('target/gen/**/*.java', recursive=True)
rel=lambda f: f[len('src/main/java/'):]
ex=set(f for f in allf if any(rel(f).startswith(p) for p in lo))
for i in range(40):
    files=[f for f in allf if f not in ex]+extra
    open('/tmp/int.files','w').write('\n'.join(files))
    subprocess.run('rm -rf /tmp/int.out; mkdir -p /tmp/int.out',shell=True)
    out=subprocess.run(['javac','-nowarn','-Xmaxerrs','100000','-encoding','UTF-8','--release','17','-d','/tmp/int.out','-cp',cp,'@/tmp/int.files'],capture_output=True,text=True).stderr
    bad=set(re.findall(r'^(src/main/java/\S+\.java):\d+: error', out, re.M))
    other=set(re.findall(r'^((?!src/main/java)\S+\.java):\d+: error', out, re.M))
    print(i,len(bad),other,flush=True)
    if other: print(out[:3000]); break
    if not bad: break
    ex|=bad
exl=sorted(rel(f) for f in ex)
print('compiling:',len(allf)-len(ex),'excluded:',len(ex))
if os.environ.get('WRITE'):
    pom=open('pom.xml').read()
    pom=re.sub(r'(<!-- Files that don.t compile yet.*?-->\n)(.*?)(\s*</excludes>)', lambda m: m.group(1)+''.join(f'            <exclude>{e}</exclude>\n' for e in exl).rstrip('\n')+m.group(3), pom, flags=re.S)
    open('pom.xml','w').write(pom)
