#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources); not meant to be run by hand.
# Copies the sources to the folder both compilers read, leaving out each path (or shell glob) that the list names,
# one a line, relative to the source folder; '#' starts a comment.
# usage: compiled-sources.sh <src/main/java> <target/compiled-sources> <list>
set -euo pipefail
SRC=$1 OUT=$2 LIST=$3
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$SRC"/. "$OUT"/
cd "$OUT"
n=0
while IFS= read -r line; do
  line=${line%%#*}; line=${line%"${line##*[![:space:]]}"}
  [ -n "$line" ] || continue
  for f in $line; do [ -e "$f" ] && { rm -rf -- "$f"; n=$((n + 1)); }; done
done < "$LIST"
echo "compiled-sources.sh: $n paths of $LIST left out of the build"
