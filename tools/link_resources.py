#!/usr/bin/env python3
"""Links src/main/res, assets and the manifest into target/resources.apk with Debian's aapt,
keeping the resource numbers that R.java and res/values/public.xml give.

aapt (version 1) always makes "attr" type 1, while R.java starts with drawable at 0x7f01. So the
pins are shifted up one type for aapt, and the linked table is turned back: every type id goes
down by one and attr takes the last id.
"""
import re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OUT = "target/resources.apk"

shutil.rmtree("target/res", ignore_errors=True)
shutil.copytree("src/main/res", "target/res")
public = "target/res/values/public.xml"
with open(public) as f:
    text = f.read()
text = re.sub(r'id="0x7f([0-9a-f]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text)
with open(public, "w") as f:
    f.write(text)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "target/res",
                "-A", "src/main/assets", "-I", FRAMEWORK, "-0", "webp", "-0", "png", "-F", OUT + ".tmp"], check=True)

def remap_references(data, count):
    # Res_value of a reference: size 8, res0 0, dataType 0x01, then 0x7fTTEEEE little-endian.
    data = bytearray(data)
    for m in re.finditer(rb"\x08\x00\x00\x01(?=..[\x01-\xff]\x7f)", bytes(data), re.S):
        t = m.end() + 2
        data[t] = count if data[t] == 1 else data[t] - 1
    return bytes(data)

def remap_table(data):
    data = bytearray(data)
    pkg = struct.unpack_from("<H", data, 2)[0]
    pkg_size = struct.unpack_from("<I", data, 4)[0]
    pkg += struct.unpack_from("<I", data, pkg + 4)[0]  # skip the global string pool
    pool = pkg + struct.unpack_from("<I", data, pkg + 268)[0]
    count = struct.unpack_from("<I", data, pool + 8)[0]
    offsets_at = pool + struct.unpack_from("<H", data, pool + 2)[0]
    offsets = list(struct.unpack_from("<%dI" % count, data, offsets_at))
    struct.pack_into("<%dI" % count, data, offsets_at, *(offsets[1:] + offsets[:1]))
    chunk = pkg + struct.unpack_from("<H", data, pkg + 2)[0]
    end = pkg + struct.unpack_from("<I", data, pkg + 4)[0]
    while chunk < end:
        kind, _, size = struct.unpack_from("<HHI", data, chunk)
        if kind in (0x0201, 0x0202):
            data[chunk + 8] = count if data[chunk + 8] == 1 else data[chunk + 8] - 1
        chunk += size
    return remap_references(bytes(data), count), count

with zipfile.ZipFile(OUT + ".tmp") as src:
    table, count = remap_table(src.read("resources.arsc"))
    with zipfile.ZipFile(OUT, "w") as out:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = table
            elif info.filename.endswith(".xml"):
                data = remap_references(data, count)
            out.writestr(info, data)
