#!/usr/bin/env bash
# Stand-in for the installation's status query ("<instance> query"): each service of the node
# ($CVFAILOVER_NODE/services), then an indented line with its state, RUNNING or STOPPED.
for service in "$CVFAILOVER_NODE"/services/*; do
	echo "$(basename "$service")"
	echo "        STATE              : $(cat "$service")"
done
