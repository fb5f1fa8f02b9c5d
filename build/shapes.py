#!/usr/bin/env python3
"""Build step: makes the class-path resource drawing/presetShapeDefinitions.xml.trimmed.deflated
that AutoShapeHelper loads, from the DrawingML preset shape definitions that Apache POI ships
(org/apache/poi/sl/draw/geom/presetShapeDefinitions.xml in the poi jar, unpacked by Maven).
Trimmed: namespaces, whitespace and the unused handle (ahLst) and connection (cxnLst) lists are
dropped; the root keeps the standard file's spelling, presetShapeDefinitons.
The result is zlib-deflated, as ZLibInputStream reads it.
Usage: shapes.py <presetShapeDefinitions.xml> <output file>"""
import os, sys, zlib
from xml.etree import ElementTree

src, out = sys.argv[1], sys.argv[2]
root = ElementTree.parse(src).getroot()
for e in root.iter():
    e.tag = e.tag.rsplit("}", 1)[-1]
    e.text = e.tail = None
for shape in root:
    for e in list(shape):
        if e.tag in ("ahLst", "cxnLst"):
            shape.remove(e)
data = ElementTree.tostring(root, encoding="utf-8", xml_declaration=False, short_empty_elements=True)
if b"&" in data:
    sys.exit("shapes.py: unexpected entity in " + src)
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, "wb") as f:
    f.write(zlib.compress(data, 9))
