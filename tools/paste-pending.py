#!/usr/bin/env python3
"""Pastes the pending members in <tree>/pending/*.members.java into the classes they belong to.

Usage: python3 tools/paste-pending.py [TREE]   (default: this checkout); idempotent; pending/staged and
pending/tests are not read. Rules: missing imports are added; a member whose name + parameter
types already exist in the class is skipped (the class's copy is kept), unless the note before it
in the pending file says REPLACES (then the class's copy is replaced); members go before the class's
final closing brace; BackgroundTask `case N:` lines go before `default:` of run()'s switch, a case
number already there is skipped. `//` note lines of the pending files are not pasted (Javadoc is).
"""
import glob, os, re, sys

TREE = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')


def mask(src):
    """Same-length copy of src with comments, strings and char literals blanked (newlines kept)."""
    out = list(src)
    i, n = 0, len(src)
    def blank(a, b):
        for k in range(a, b):
            if out[k] != '\n':
                out[k] = ' '
    while i < n:
        c = src[i]
        if src.startswith('//', i):
            j = src.find('\n', i)
            j = n if j < 0 else j
            blank(i, j); i = j
        elif src.startswith('/*', i):
            j = src.find('*/', i + 2)
            j = n if j < 0 else j + 2
            blank(i, j); i = j
        elif src.startswith('"""', i):
            j = src.find('"""', i + 3)
            j = n if j < 0 else j + 3
            blank(i, j); i = j
        elif c in '"\'':
            j = i + 1
            while j < n and src[j] != c and src[j] != '\n':
                j += 2 if src[j] == '\\' else 1
            blank(i + 1, min(j, n)); i = j + 1
        else:
            i += 1
    return ''.join(out)


def split_members(src, start, end):
    """Members of a class body src[start:end] (depth 0 there): list of (begin, end) spans, begin at
    the start of the member's leading Javadoc/annotations, end after its `;` or closing `}`."""
    m = mask(src)
    spans = []
    i = start
    depth = 0
    cur = None
    while i < end:
        c = m[i]
        if cur is None and not c.isspace():
            cur = i
        if c in '({[':
            depth += 1
        elif c in ')}]':
            depth -= 1
            if depth == 0 and c == '}':
                # end of a block member unless followed by ';' or more expression (e.g. "= new X() {...};")
                k = i + 1
                while k < end and m[k] in ' \t\r\n':
                    k += 1
                head = m[cur:i]
                if k < end and m[k] in ';,.)':
                    pass
                elif '=' in head.split('{')[0]:
                    pass  # field initialised with an anonymous class/array: ends at ';'
                else:
                    spans.append((cur, i + 1)); cur = None
        elif c == ';' and depth == 0:
            if cur is not None:
                spans.append((cur, i + 1))
            cur = None
        i += 1
    # extend each span back over the comments directly before it
    res = []
    for a, b in spans:
        k = a
        while True:
            j = k
            while j > start and src[j - 1] in ' \t\r\n':
                j -= 1
            if j - 2 >= start and src[j - 2:j] == '*/' and m[j - 1] == ' ':
                k = src.rindex('/*', start, j - 1)
                continue
            ls = src.rfind('\n', 0, j) + 1
            line = src[ls:j]
            if line.strip().startswith('//') and not m[ls:j].strip():
                k = ls + len(line) - len(line.lstrip())
                continue
            break
        res.append((a, b, k))
    return res, m


def signature(masked_member):
    """('m', name, (param types)) for a method/constructor, ('f', name) for a field, else None."""
    t = re.sub(r'@\w+(\.\w+)*(\s*\([^)]*\))?', ' ', masked_member)
    brace = t.find('{')
    head = t if brace < 0 else t[:brace]
    eq = head.find('=')
    paren = head.find('(')
    if paren >= 0 and (eq < 0 or paren < eq):
        name = re.findall(r'(\w+)\s*$', head[:paren])
        if not name:
            return None
        # param list up to the matching ')'
        d, j = 0, paren
        while j < len(head):
            if head[j] == '(':
                d += 1
            elif head[j] == ')':
                d -= 1
                if d == 0:
                    break
            j += 1
        params = head[paren + 1:j]
        types = []
        # split at commas outside <>
        d, cur, parts = 0, '', []
        for ch in params:
            if ch == '<': d += 1
            elif ch == '>': d -= 1
            if ch == ',' and d == 0:
                parts.append(cur); cur = ''
            else:
                cur += ch
        if cur.strip():
            parts.append(cur)
        for p in parts:
            p = re.sub(r'<[^<>]*>', '', re.sub(r'<[^<>]*>', '', re.sub(r'<[^<>]*>', '', p)))
            p = re.sub(r'\bfinal\b', ' ', p).strip()
            p = p.replace('...', '[] ')
            words = p.split()
            typ = ''.join(words[:-1]) if len(words) > 1 else p
            dims = typ.count('[')
            typ = typ.replace('[', '').replace(']', '').split('.')[-1] + '[]' * dims
            types.append(typ)
        return ('m', name[0], tuple(types))
    if head.strip().startswith(('class ', 'interface ', 'enum ')) or re.search(r'\b(class|interface|enum)\s+\w+', head.split('(')[0]):
        n = re.search(r'\b(class|interface|enum)\s+(\w+)', head)
        return ('c', n.group(2)) if n else None
    names = re.findall(r'(\w+)\s*(?:\[\s*\])*\s*(?:=|;|$)', head if eq < 0 else head[:eq + 1])
    return ('f', names[-1]) if names else None


def class_body(src, simple):
    m = mask(src)
    mt = re.search(r'\b(class|interface|enum)\s+' + simple + r'\b', m)
    ob = m.index('{', mt.end())
    cb = m.rindex('}')
    return ob + 1, cb


def parse_pending(path):
    """-> (target fqcn, imports, cases [(num, text)], members [(text, replaces)])."""
    lines = open(path, encoding='utf-8').read().split('\n')
    fq = re.search(r'Members for ([\w.]+)', lines[0]).group(1)
    imports, cases, code = [], [], []
    mode = 'methods'
    for ln in lines[1:]:
        s = ln.strip()
        im = re.match(r'(?://\s*)?IMPORTS:\s*(.*)', s)
        if im:
            imports += [x.strip() for x in im.group(1).split(',') if x.strip()]
            continue
        if s == 'CASES:' or re.match(r'//\s*-+\s*Part 1', s):
            mode = 'cases'; continue
        if s == 'METHODS:' or re.match(r'//\s*-+\s*Part 2', s):
            mode = 'methods'; continue
        if mode == 'cases':
            if re.match(r'case\s+-?\d+\s*:', s):
                cases.append([int(re.match(r'case\s+(-?\d+)', s).group(1)), ln + '\n'])
            elif s and cases:
                cases[-1][1] += ln + '\n'
            elif s.startswith('//'):
                pass
            continue
        code.append(ln)
    text = '\n'.join(code)
    members = []
    spans, m = split_members(text, 0, len(text))
    for a, b, k in spans:
        lead = text[k:a]
        # the notes (// lines) before this member, back to the previous member
        prev_end = 0
        for a2, b2, k2 in spans:
            if b2 <= k:
                prev_end = max(prev_end, b2)
        notes = text[prev_end:k]
        replaces = 'REPLACES' in notes or 'REPLACES' in lead
        # keep the Javadoc/block comment (with its indentation), drop // note lines and blank lines
        ls = text.rfind('\n', 0, k) + 1
        lead = text[ls:a]
        head, _, tail = lead.rpartition('\n')
        kept = ''.join(l for l in (head + '\n').splitlines(True) if l.strip() and not l.strip().startswith('//')) if head else ''
        body = kept + tail + text[a:b]
        members.append((body, replaces, m[a:b]))
    return fq, imports, [tuple(c) for c in cases], members


def add_imports(src, imports):
    added = []
    have = set(re.findall(r'^import\s+([\w.]+)\s*;', src, re.M))
    pkg = re.search(r'^package\s+([\w.]+)\s*;', src, re.M)
    for imp in imports:
        if imp in have or imp.startswith('java.lang.') and imp.count('.') == 2:
            continue
        if pkg and imp.rsplit('.', 1)[0] == pkg.group(1):
            continue
        simple = imp.rsplit('.', 1)[1]
        if any(h.rsplit('.', 1)[-1] == simple for h in have):
            continue  # another class of that name is imported: leave the class's own
        last = list(re.finditer(r'^import\s+[\w.*]+\s*;[^\n]*\n', src, re.M))
        pos = last[-1].end() if last else pkg.end() + 1
        src = src[:pos] + ('' if last else '\n') + 'import %s;\n' % imp + src[pos:]
        have.add(imp); added.append(imp)
    return src, added


def norm(s):
    return re.sub(r'\s+', ' ', s).strip()


def paste(path_pending):
    fq, imports, cases, members = parse_pending(path_pending)
    cls = os.path.join(TREE, 'src/main/java', fq.replace('.', '/') + '.java')
    simple = fq.rsplit('.', 1)[1]
    src = open(cls, encoding='utf-8').read()
    orig = src
    report = {'class': fq, 'imports': [], 'cases': [], 'cases_skipped': [], 'added': [], 'skipped': [], 'replaced': []}
    src, report['imports'] = add_imports(src, imports)
    # cases
    if cases:
        m = mask(src)
        run = re.search(r"\brun\s*\([^)]*\)[^{;]*\{", m)
        sw = re.search(r'\bswitch\s*\(', m[run.end():])
        swpos = run.end() + sw.start()
        ob = m.index('{', swpos)
        d, j = 0, ob
        while True:
            if m[j] == '{': d += 1
            elif m[j] == '}':
                d -= 1
                if d == 0: break
            j += 1
        block = m[ob:j]
        have = set(int(x) for x in re.findall(r'\bcase\s+(-?\d+)\s*:', block))
        dm = re.search(r'^[ \t]*default\s*:', m[ob:j], re.M)
        ins = ''
        for num, text in cases:
            if num in have:
                report['cases_skipped'].append(num); continue
            have.add(num); ins += text; report['cases'].append(num)
        if ins:
            p = ob + dm.start()
            src = src[:p] + ins + src[p:]
    # members
    for text, replaces, mtext in members:
        sig = signature(mtext)
        ob, cb = class_body(src, simple)
        spans, m = split_members(src, ob, cb)
        existing = {}
        for a, b, k in spans:
            s = signature(m[a:b])
            if s and s not in existing:
                existing[s] = (a, b, k)
        label = sig[1] + ('(%s)' % ', '.join(sig[2]) if sig and sig[0] == 'm' else '') if sig else text[:40]
        if sig in existing:
            a, b, k = existing[sig]
            if replaces and norm(src[k:b]) != norm(text):
                ls = src.rfind('\n', 0, k) + 1
                src = src[:ls] + text.rstrip() + src[b:]
                report['replaced'].append(label)
            else:
                report['skipped'].append(label)
            continue
        # before the final closing brace
        body = src[:cb].rstrip()
        src = body + '\n\n' + text.rstrip() + '\n' + src[cb:]
        report['added'].append(label)
    if src != orig:
        open(cls, 'w', encoding='utf-8').write(src)
    return report


def main():
    files = sorted(glob.glob(os.path.join(TREE, 'pending', '*.members.java')))
    for f in files:
        r = paste(f)
        print('%s (%s):' % (r['class'], os.path.basename(f)))
        for k in ('imports', 'cases', 'cases_skipped', 'added', 'replaced', 'skipped'):
            if r[k]:
                print('  %-13s %d: %s' % (k, len(r[k]), ', '.join(map(str, r[k]))))


if __name__ == '__main__':
    main()
