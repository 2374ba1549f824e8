#!/usr/bin/env python3
"""Writes <res>/values/public.xml so that aapt gives every resource present in <res> the id that
R.java holds for it (the code reaches resources through R.java's constants). Every id of R.java is
also declared, as aapt refuses a public id that no values file declares.

usage: public_ids.py path/to/R.java path/to/res
"""
import os, re, sys
import xml.etree.ElementTree as ET

ARRAY_TAGS = {"array", "string-array", "integer-array"}


def r_constants(path):
    consts, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            consts[(kind, m.group(1))] = int(m.group(2))
    return consts


def present(res):
    found = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if kind != "values":
                found[(kind, name.split(".")[0])] = name.split(".")[0]
                continue
            if name == "public.xml":
                continue
            for el in ET.parse(path).getroot():
                tag, real = el.tag, el.get("name")
                if real is None:
                    continue
                if tag == "item":
                    tag = el.get("type")
                elif tag in ARRAY_TAGS:
                    tag = "array"
                elif tag == "declare-styleable":
                    for attr in el.findall("attr"):
                        if attr.get("format") or len(attr):
                            found[("attr", attr.get("name"))] = attr.get("name")
                    continue
                found[(tag, real.replace(".", "_"))] = real
    return found


def main(r_java, res):
    consts = r_constants(r_java)
    found = present(res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(consts.items()):
        if kind == "id":
            lines.append(f'    <item type="id" name="{name}"/>')
            lines.append(f'    <public type="id" name="{name}" id="0x{value:08x}"/>')
        elif (kind, name) in found:
            lines.append(f'    <public type="{kind}" name="{found[(kind, name)]}" id="0x{value:08x}"/>')
    lines.append("</resources>")
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
        out.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
