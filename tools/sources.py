#!/usr/bin/env python3
"""Lays out the sources that the build compiles: every file under src/main/java except those named in
the exclusion list (one path a line, relative to src/main/java; '#' starts a comment), as symbolic links
in one folder that the Kotlin and Java compilers read.  With --list none, every file is laid out."""
import argparse, os, shutil

p = argparse.ArgumentParser()
p.add_argument("--src", required=True)
p.add_argument("--list", required=True)
p.add_argument("--out", required=True)
p.add_argument("--stubs")      # stubs/: laid out in --stubs-out, less the list's lines that start with stubs/
p.add_argument("--stubs-out")
a = p.parse_args()

excluded = set()
if a.list != "none":
    for line in open(a.list, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)


def lay_out(src, dest, prefix):
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    n = 0
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if prefix + rel in excluded or not f.endswith((".kt", ".java")):
                continue
            out = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            os.symlink(os.path.abspath(os.path.join(root, f)), out)
            n += 1
    return n


kept = lay_out(a.src, a.out, "")
if a.stubs:
    kept += lay_out(a.stubs, a.stubs_out, "stubs/")
print("sources: %d files in the build, %d left out (%s)" % (kept, len(excluded), a.list))
