#!/usr/bin/env bash
# Builds the decryptlib stand-in (decryptlib.c) with the machine's gcc: build.sh <java home> <out dir>
set -euo pipefail
java_home=$1 out=$2
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libdecryptlib.so" "$(dirname "$0")/decryptlib.c"
