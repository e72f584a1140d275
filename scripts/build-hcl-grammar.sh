#!/usr/bin/env bash
# Builds the tree-sitter HCL grammar from its npm package's C sources into a shared library, and puts
# it where JNA finds it on the classpath: <JNA resource prefix>/libtree-sitter-hcl.so under $1.
set -euo pipefail
classes="$1"
case "$(uname -m)" in
  x86_64) prefix=linux-x86-64 ;;
  aarch64) prefix=linux-aarch64 ;;
  *) echo "no HCL grammar build for $(uname -m)" >&2; exit 1 ;;
esac
lib="$classes/$prefix/libtree-sitter-hcl.so"
[ -f "$lib" ] && exit 0
work="$classes/../hcl-grammar"
mkdir -p "$work" "$classes/$prefix"
cd "$work"
[ -d package ] || tar xzf "$(npm pack --silent @tree-sitter-grammars/tree-sitter-hcl@1.2.0)"
gcc -shared -fPIC -O2 -I package/src package/src/parser.c package/src/scanner.c -o "$lib"
