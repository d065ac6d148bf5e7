#!/bin/sh
# Builds the JNI stand-ins of this folder for this machine into $1 (found through java.library.path).
set -e
out=$1
jdk=$2
here=$(dirname "$0")
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux -I$here"
$cc -o "$out/libTrustFinger.so" "$here/trustfinger.c"
$cc -o "$out/libTrustFingerAlg.so" "$here/trustfinger_alg.c" "$here/fp.c" -lm
$cc -o "$out/libAraBMApiDev.so" "$here/fpimage.c" "$here/fp.c" -lm
$cc -o "$out/libAraBMApiFp.so" "$here/scanner.c" "$here/fp.c" -lm
$cc -o "$out/libAraBione.so" "$here/bione.c" "$here/fp.c" -lm
$cc -o "$out/libWSQ_library_android.so" "$here/wsq.c" "$here/fp.c" -lm
$cc -o "$out/libAraSecure.so" "$here/arasecure.c"
