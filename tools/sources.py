#!/usr/bin/env python3
"""Lays out the sources that the build compiles: every file under src/main/java except those named in
the exclusion list (one path a line, relative to src/main/java; '#' starts a comment), as symbolic links
in one folder that the Kotlin and Java compilers read.  With --list none, every file is laid out."""
import argparse, os, shutil

p = argparse.ArgumentParser()
p.add_argument("--src", required=True)
p.add_argument("--list", required=True)
p.add_argument("--out", required=True)
a = p.parse_args()

excluded = set()
if a.list != "none":
    for line in open(a.list, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)
shutil.rmtree(a.out, ignore_errors=True)
kept = 0
for root, _, files in os.walk(a.src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), a.src)
        if rel in excluded:
            continue
        out = os.path.join(a.out, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        os.symlink(os.path.abspath(os.path.join(root, f)), out)
        kept += 1
print("sources: %d files in the build, %d left out (%s)" % (kept, len(excluded), a.list))
