#!/bin/bash
# Takes the printer stand-in down: ends the processes inside its namespace, then the namespace and
# the veth pair (net.conf).
cd "$(dirname "$0")/../.."
. stubs/printer/net.conf
if ip netns list | grep -qw "$NETNS"; then
	for pid in $(ip netns pids "$NETNS"); do kill "$pid"; done
	ip netns del "$NETNS"
fi
if ip link show "$PHONE_IF" >/dev/null 2>&1; then ip link del "$PHONE_IF"; fi
exit 0
