#!/usr/bin/env bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources):
#  1. unpack each AAR that maven-dependency-plugin:copy-dependencies left in target/aar-files/{main,test}
#     and put its classes.jar (and libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test-only AARs such as androidx.test:monitor);
#  2. run Debian's aapt: R.java for the app and for every AAR package (--extra-packages),
#     plus the compiled resource APK that Robolectric loads (see test_config.properties).
# Usage: android-prep.sh <project basedir> <project build dir> [res-exclude regex]
#  AAR directories (named groupId.artifactId) that match the regex give classes and an R class
#  (--extra-packages) but no resources to aapt. Default: androidx.* -- AndroidX 1.0 (brought by
#  Firebase/Play services 17+) redefines the support library 28 attrs with other formats
#  ("Attribute ... already defined with incompatible format"); its resources have the same names,
#  so its R classes resolve to the support library's resources.
set -euo pipefail
base=$1
out=$2
res_exclude=${3:-'^androidx\.'}
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

extract() { # extract <zip> <dest dir> [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -qo "$zip" "$@" -d "$dest" || [ $? -eq 11 ]   # 11: some listed entries not in the archive
  else
    (cd "$dest" && jar xf "$zip" "$@")
  fi
}

shopt -s nullglob
for kind in main test; do
  if [ $kind = main ]; then classes="$out/classes"; else classes="$out/test-classes"; fi
  for aar in "$out/aar-files/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$kind/$name"
    stamp="$classes/.aar-stamps/$name"      # lives in the class dir, so it goes when that dir goes
    if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
      rm -rf "$dir"
      extract "$aar" "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        extract "$jar" "$classes"
      done
      rm -f "$classes/META-INF/MANIFEST.MF"
      mkdir -p "$classes/.aar-stamps"; touch "$stamp"
    fi
  done
done

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
args=(package -f -m --auto-add-overlay
      -M "$base/src/main/AndroidManifest.xml"
      -S "$base/src/main/res")
pkgs=()
for dir in "$out"/aar/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && ! [[ $(basename "$dir") =~ $res_exclude ]]; then
    args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
android="$out/android"
rm -rf "$android/r-new"; mkdir -p "$android/r-new" "$out/generated-sources/r"
args+=(-I "$framework" -J "$android/r-new" -F "$android/resources.ap_")
printf '%q ' aapt "${args[@]}" > "$android/aapt-command.txt"; echo >> "$android/aapt-command.txt"
aapt "${args[@]}"
# Copy R.java files only when they changed, so a warm build does not recompile everything.
# Only R.java: with <permission> elements in the manifest aapt also writes Manifest.java into
# every package, which would clash with a hand-written <app package>.Manifest class.
(cd "$android/r-new" && find . -name 'R.java') | while read -r f; do
  if ! cmp -s "$android/r-new/$f" "$out/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$out/generated-sources/r/$f")"; cp "$android/r-new/$f" "$out/generated-sources/r/$f"
  fi
done
(cd "$out/generated-sources/r" && find . -name 'R.java') | while read -r f; do
  [ -f "$android/r-new/$f" ] || rm -f "$out/generated-sources/r/$f"    # AAR no longer a dependency
done
# Robolectric reads the plain-text manifest (android_merged_manifest).
cp "$base/src/main/AndroidManifest.xml" "$android/AndroidManifest.xml"
