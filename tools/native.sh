#!/bin/bash
# Builds SketchLayer's JNI library (System.loadLibrary("sketchbook-lib")) with the machine's gcc.
# usage: tools/native.sh <project.basedir> <output dir>
set -euo pipefail
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$2"
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$2/libsketchbook-lib.so" "$1/src/main/c/sketchbook-lib.c"
