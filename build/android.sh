#!/usr/bin/env bash
# Opens each AAR that Maven copied to TARGET/aar-files: its classes go to the class path (the test
# library's to the tests'), and its res/ is linked with the app's resources by Debian's aapt against
# the framework's resources into TARGET/app.ap_, which also writes the libraries' R classes. The
# app's own R.java is checked in; res/values/public.xml keeps its ids.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
res=() packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $name in monitor*) into=test-classes ;; *) into=classes ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$target/$into" && jar xf "$dir/classes.jar")
  fi
  case $name in monitor*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.appcompat' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I "$framework" -F "$target/app.ap_" -J "$target/generated-sources/r" \
  --custom-package androidx.appcompat --extra-packages "$extra"
