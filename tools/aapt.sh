#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their paths ':'-separated in $1), puts their classes in
# target/classes and makes R for the app and for each AAR with resources, in one aapt call.
set -euo pipefail
out=target/aar
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
n=0
IFS=':' read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
  n=$((n + 1))
  dir="$out/$n"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J target/generated-sources/r -F target/callforhelp.ap_
