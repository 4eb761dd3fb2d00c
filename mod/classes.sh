#!/usr/bin/env bash
# Which classes of the first commit are in the build.
#   mod/classes.sh          prints how many are in and left out, and the left-out ones' errors grouped by missing symbol
#   mod/classes.sh update   recomputes mod/left-out.txt: the largest set of src/main/java that compiles against the stand-in
# Needs Maven and the JDK that .ci/run picks (JAVA_HOME).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=${1:-report}
work=mod/target/classes-sh; rm -rf "$work"; mkdir -p "$work/out"
mvn -B -q -DskipTests install -pl stubs -am >/dev/null
mvn -B -q dependency:build-classpath -pl mod -Dmdep.outputFile="$PWD/$work/cp.txt" >/dev/null
cp=$(cat "$work/cp.txt")
( cd src/main/java && find . -name '*.java' | sed 's|^\./||' | sort ) > "$work/all.txt"
compile() { # $1: file list (relative to src/main/java); prints javac's errors
  sed 's|^|src/main/java/|' "$1" > "$work/args.txt"
  rm -rf "$work/out"; mkdir -p "$work/out"
  javac --release 21 -proc:none -implicit:none -nowarn -Xmaxerrs 1000000 -encoding UTF-8 -sourcepath '' \
    -cp "$cp${2:+:$2}" -d "$work/out" @"$work/args.txt" 2>&1 | grep -E '^src/main/java/.*: error:|symbol:|location:' || true
}
if [ "$mode" = update ]; then
  cp "$work/all.txt" "$work/in.txt"
  while :; do
    compile "$work/in.txt" > "$work/err.txt"
    grep -oE '^src/main/java/[^:]+' "$work/err.txt" | sed 's|^src/main/java/||' | sort -u > "$work/bad.txt" || true
    [ -s "$work/bad.txt" ] || break
    comm -23 "$work/in.txt" "$work/bad.txt" > "$work/next.txt"; mv "$work/next.txt" "$work/in.txt"
    echo "left out so far: $(( $(wc -l < "$work/all.txt") - $(wc -l < "$work/in.txt") ))"
  done
  comm -23 "$work/all.txt" "$work/in.txt" > mod/left-out.txt
fi
git ls-tree -r --name-only 1474084 -- src/main/java | sed 's|^src/main/java/||' | sort > "$work/first.txt"
total=$(wc -l < "$work/first.txt"); out=$(comm -12 "$work/first.txt" mod/left-out.txt | wc -l)
echo "first-commit classes: $total, in the build: $((total - out)), left out: $out"
echo "classes added since: $(comm -23 "$work/all.txt" "$work/first.txt" | wc -l), left out: $(comm -13 "$work/first.txt" mod/left-out.txt | wc -l)"
out=$(grep -c . mod/left-out.txt || true)
if [ "$mode" = report ] && [ "$out" -gt 0 ]; then
  mvn -B -q -DskipTests compile -pl mod >/dev/null
  compile mod/left-out.txt mod/target/classes > "$work/err.txt"
  echo "errors of the left-out classes, by missing symbol (count, symbol):"
  grep -A1 'cannot find symbol\|does not exist' "$work/err.txt" | grep -oE 'symbol: +[a-z]+ [A-Za-z0-9_.]+|package [a-z0-9_.]+ does not exist' \
    | sed -E 's/symbol: +//' | sort | uniq -c | sort -rn | head -${LINES_SHOWN:-60}
  echo "other errors: $(grep -c ': error:' "$work/err.txt" | tr -d ' ') in all (first lines: $work/err.txt)"
fi
