#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource in res/ the
id that the first commit's R.java holds. Every R.id is declared in ids.xml; other types are pinned
only where res/ holds them (aapt refuses a <public> entry without its resource).
Run from the project root after adding resources: python3 build/pin_resources.py"""
import os, re, glob

R = 'src/main/java/com/dalmeto/R.java'
RES = 'src/main/res'
ids, cls = {}, None
for line in open(R, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cls = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and cls != 'styleable':
        ids[(cls, m.group(1))] = m.group(2)

held = {}
for path in glob.glob(RES + '/*/*'):
    folder, name = path.split('/')[-2:]
    kind = folder.split('-')[0]
    if kind == 'values':
        text = open(path, encoding='utf-8').read()
        for tag, n in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|attr|item type="\w+")\s+name="([^"]+)"', text):
            t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
            if t.startswith('item'):
                t = t.split('"')[1]
            held[(t, n.replace('.', '_'))] = n
    else:
        held[(kind, name.split('.')[0])] = name.split('.')[0]

with open(RES + '/values/ids.xml', 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n) in sorted(k for k in ids if k[0] == 'id'):
        out.write('    <item type="id" name="%s" />\n' % n)
        held[('id', n)] = n
    out.write('</resources>\n')

with open(RES + '/values/public.xml', 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n), v in sorted(ids.items(), key=lambda kv: kv[1]):
        if (t, n) in held:
            out.write('    <public type="%s" name="%s" id="%s" />\n' % (t, held[(t, n)], v))
    out.write('</resources>\n')
