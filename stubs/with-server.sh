#!/usr/bin/env bash
# Runs the given command with the content servers' stand-in (stubs/ContentServer.java) listening
# on 127.0.0.1 port 80. Starts it only when nothing answers there, and stops what it started.
cd "$(dirname "$0")/.." || exit 1
answers() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
started=
if ! answers; then
	java stubs/ContentServer.java stubs/data 80 &
	started=$!
	for i in $(seq 100); do answers && break; sleep 0.2; done
fi
"$@"
rc=$?
[ -n "$started" ] && kill "$started"
exit $rc
