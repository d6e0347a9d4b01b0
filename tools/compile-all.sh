#!/usr/bin/env bash
# Compiles every file under src/main/java, those on the pom's exclusion list too, and prints javac's errors
# without a cap, then the count of errors per file (into $OUT, default target/compile-all). Run after `mvn -B -q generate-sources` (the R classes and AARs).
set -euo pipefail
cd "$(dirname "$0")/.."
[ target/cp.txt -nt pom.xml ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=${OUT:-target/compile-all}; rm -rf "$out"; mkdir -p "$out"
find src/main/java $(ls -d stubs 2>/dev/null) -name '*.java' > "$out/files.txt"
find target/generated-sources/android-r -name '*.java' >> "$out/files.txt"
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 1000000 -d "$out/classes" \
  -cp "target/classes:$(cat target/cp.txt)" @"$out/files.txt" > "$out/errors.txt" 2>&1 || true
cat "$out/errors.txt"
echo "== errors per file =="
grep -oE '^[^ :]+\.java:[0-9]+: error' "$out/errors.txt" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^[^ :]+\.java:[0-9]+: error' "$out/errors.txt") errors in $(grep -oE '^[^ :]+\.java:[0-9]+: error' "$out/errors.txt" | cut -d: -f1 | sort -u | wc -l) files"
