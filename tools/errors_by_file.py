#!/usr/bin/env python3
"""Groups the Kotlin and Java compiler errors of a Maven log by source file (paths relative to
src/main/java), with a count per file and per part (../shared/parts.tsv, when it is there).
--files prints only the paths of the files with errors, one a line."""
import collections, os, re, sys

args = [a for a in sys.argv[1:] if not a.startswith("--")]
only_files = "--files" in sys.argv
log = args[0] if args else "target/compile-all.log"
ERR = re.compile(r"^\[ERROR\] (?:e: )?(?:file://)?(/\S+?\.(?:kt|java)):\[?(\d+)[,:](\d+)\]?:?\s*(.*)$")
by_file = collections.OrderedDict()
for line in open(log, encoding="utf-8", errors="replace"):
    m = ERR.match(line.rstrip())
    if not m:
        continue
    path = m.group(1)
    for mark, prefix in (("/src-main/", ""), ("/src/main/java/", ""), ("/src-stubs/", "stubs/")):
        if mark in path:
            path = prefix + path.split(mark, 1)[1]
            break
    else:
        path = os.path.relpath(path)
    by_file.setdefault(path, []).append("%s:%s: %s" % (m.group(2), m.group(3), m.group(4)))
if only_files:
    for f in by_file:
        print(f)
    sys.exit(0)
parts = {}
tsv = os.path.join(os.path.dirname(__file__), "..", "..", "shared", "parts.tsv")
if os.path.exists(tsv):
    for line in open(tsv, encoding="utf-8"):
        cols = line.rstrip("\n").split("\t")
        if len(cols) == 2:
            parts[cols[0]] = cols[1]
per_part = collections.Counter()
for f, errs in by_file.items():
    print("%s (%d errors, part %s)" % (f, len(errs), parts.get(f, "-")))
    for e in errs:
        print("    " + e)
    per_part[parts.get(f, "-")] += len(errs)
print("\nerrors per part:")
for p, n in sorted(per_part.items()):
    print("  %s %d errors in %d files" % (p, n, sum(1 for f in by_file if parts.get(f, "-") == p)))
print("total: %d errors in %d files" % (sum(len(e) for e in by_file.values()), len(by_file)))
