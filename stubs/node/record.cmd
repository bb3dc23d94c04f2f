#!/usr/bin/env bash
# Stand-in for the installation's own scripts (log backup, log restore, DR.bat, DRFailback.bat):
# records its name and arguments in $CVFAILOVER_NODE/commands.log and succeeds, unless the file
# $CVFAILOVER_NODE/fail.<name> exists: then it removes that file and fails this one run. While
# $CVFAILOVER_NODE/hold.<name> exists, the run goes on, as a long job does.
name=$(basename "$0" | tr '\\' /)
name=${name##*/}
echo "$name $*"
[ -z "$CVFAILOVER_NODE" ] && exit 0
echo "$name $*" >> "$CVFAILOVER_NODE/commands.log"
while [ -f "$CVFAILOVER_NODE/hold.$name" ]; do sleep 1; done
if [ -f "$CVFAILOVER_NODE/fail.$name" ]; then
	rm -f "$CVFAILOVER_NODE/fail.$name"
	exit 1
fi
