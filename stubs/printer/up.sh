#!/bin/bash
# Brings up the printer stand-in as a host of its own: a network namespace joined to this host by a
# veth pair (addresses in net.conf), made afresh each time, with printer.py running inside it.
set -eu
cd "$(dirname "$0")/../.."
. stubs/printer/net.conf
bash stubs/printer/down.sh
ip netns add "$NETNS"
ip link add "$PHONE_IF" type veth peer name "$PRINTER_IF" address "$PRINTER_MAC" netns "$NETNS"
ip addr add "$PHONE_IP/$PREFIX" brd + dev "$PHONE_IF"
ip link set "$PHONE_IF" up
ip -n "$NETNS" addr add "$PRINTER_IP/$PREFIX" brd + dev "$PRINTER_IF"
ip -n "$NETNS" link set "$PRINTER_IF" up
ip -n "$NETNS" link set lo up
rm -rf "$PAGES"
mkdir -p "$PAGES" "$(dirname "$LOG")"
ip netns exec "$NETNS" python3 stubs/printer/printer.py --iface "$PRINTER_IF" --name "$PRINTER_NAME" \
	--pages "$PAGES" >"$LOG" 2>&1 </dev/null &
for i in $(seq 50); do
	if grep -q listening "$LOG"; then
		echo "printer stand-in $PRINTER_NAME at $PRINTER_IP (phone $PHONE_IP), pages in $PAGES"
		exit 0
	fi
	sleep 0.1
done
cat "$LOG" >&2
echo "printer stand-in did not start" >&2
exit 1
