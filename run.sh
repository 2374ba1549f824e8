#!/usr/bin/env bash
# The start command: ./run.sh [dataFile] [tap...]
# Starts the backend stand-in on the data file (default stubs/data/example.json) and the app under
# Robolectric, prints the screen's visible texts and saves a screenshot (target/screens/NN.png);
# each further argument taps the visible view showing that text, types into the first visible text
# field for "type:<text>", or presses back for "back".
set -e
cd "$(dirname "$0")"
data=stubs/data/example.json
if [ $# -gt 0 ] && [ -f "$1" ]; then
    data=$1
    shift
fi
mkdir -p target/launcher
rm -rf target/screens
printf '%s\n' "$(realpath "$data")" "$@" > target/launcher/args.txt
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false > target/launcher/mvn.log 2>&1 \
    || { cat target/launcher/mvn.log; [ -f target/screens/screens.txt ] && cat target/screens/screens.txt; exit 1; }
cat target/screens/screens.txt
