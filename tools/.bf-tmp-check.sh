#!/bin/bash
# Developer check: compiles every source the pom does not exclude (plus stubs/ and the generated R)
# into the folder given (default /tmp/rolo-check) with javac, and prints javac's errors.
# With a second argument `all`, compiles every source, excluded or not, and writes a count of
# errors per file to OUT.sum (how far the excluded files still are from compiling).
# Needs one `mvn compile` first (target/classes holds the AARs' classes, target-backupfix/gen the R classes).
cd "$(dirname "$0")/.."
OUT=${1:-/tmp/rolo-check}
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=compile >/dev/null
ALL=${2:-} python3 - > $OUT.files <<'PY'
import re, glob, os
pom = open('pom.xml').read()
ex = set(re.findall(r'<exclude>([^<]+)</exclude>', pom)) if not os.environ.get('ALL') else set()
files = [f for f in glob.glob('src/main/java/**/*.java', recursive=True) if f[len('src/main/java/'):] not in ex]
files += glob.glob('stubs/**/*.java', recursive=True) + glob.glob('target-backupfix/gen/**/*.java', recursive=True)
print('\n'.join(files))
PY
rm -rf $OUT; mkdir -p $OUT
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -d $OUT -cp "target-backupfix/classes:$(cat target/cp.txt)" @$OUT.files 2>&1 | grep -v '^Note:' > $OUT.log
if [ -n "${2:-}" ]; then
    grep -oE '^[^ :]+\.java:[0-9]+: error' $OUT.log | cut -d: -f1 | sort | uniq -c | sort -rn > $OUT.sum
    echo "errors: $(grep -c ': error' $OUT.log), files with errors: $(wc -l < $OUT.sum) (per file: $OUT.sum, all: $OUT.log)"
else
    cat $OUT.log
fi
