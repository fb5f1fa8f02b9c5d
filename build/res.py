#!/usr/bin/env python3
"""Build step: copies src/main/res to target/res and writes there values/public.xml, which pins
every resource that res/ defines to its id in the given R.java (the source of ids), and
values/generated_ids.xml, which declares the ids that only layouts and menus create (@+id/...).
Fails on a resource name that R.java lacks."""
import os, re, shutil, sys
from xml.etree import ElementTree

root = sys.argv[1] if len(sys.argv) > 1 else "."
src = os.path.join(root, "src/main/res")
out = os.path.join(root, "target/res")
rjava = os.path.join(root, "src/main/java/com/quanetro/docstogoapp/R.java")

ids, kind = {}, None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"static final int (\w+)\s*=\s*(-?\w+);", line)
    if m and kind:
        ids[(kind, m.group(1))] = int(m.group(2), 0) & 0xffffffff

shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)
defined, created = set(), set()
VALUE_TYPES = {"string-array": "array", "integer-array": "array", "array": "array"}
for d in sorted(os.listdir(out)):
    kind = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(out, d))):
        path = os.path.join(out, d, f)
        if kind == "values":
            for e in ElementTree.parse(path).getroot():
                if e.tag in ("public", "declare-styleable", "eat-comment") or "name" not in e.attrib:
                    continue
                t = e.get("type") if e.tag == "item" else VALUE_TYPES.get(e.tag, e.tag)
                defined.add((t, e.get("name")))
            continue
        defined.add((kind, f.split(".")[0]))
        if f.endswith(".xml"):
            created.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))

created = {("id", n) for n in created} - defined
defined |= created
missing = sorted(r for r in defined if r not in ids)
if missing:
    sys.exit("res/ defines resources that R.java lacks: %s" % missing)
os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for t, n in sorted(defined):
        f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, ids[(t, n)]))
    f.write("</resources>\n")
with open(os.path.join(out, "values/generated_ids.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for t, n in sorted(created):
        f.write('  <item type="id" name="%s"/>\n' % n)
    f.write("</resources>\n")
