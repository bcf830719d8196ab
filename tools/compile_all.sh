#!/usr/bin/env bash
# Compiles every file under src/main/java, the exclusion list left aside, and prints the compiler's
# errors grouped by file, with a count per file and per part (../shared/parts.tsv).
# Usage: bash tools/compile_all.sh [log]   (the full compiler output is kept in target/compile-all.log)
set -u
cd "$(dirname "$0")/.."
log=${1:-target/compile-all.log}
mkdir -p target
mvn -B -o compile -Dexcluded.list=none >"$log" 2>&1 || mvn -B compile -Dexcluded.list=none >"$log" 2>&1
python3 tools/errors_by_file.py "$log"
