#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi network: a test LAN in network namespaces (run as root).
# Namespace "lan" holds the bridge wlan0 (10.77.0.1/29); each test host is a namespace of its own,
# joined to the bridge by a veth pair, with the MAC given below. Nothing leaves these namespaces.
# It also writes target/lan: the stand-in lookup server's certificate (server.p12), a trust store
# for it (trust.jks) and the hosts file that points the lookup services' names at 127.0.0.1.
# Usage: bash stubs/lan.sh COMMAND...   runs COMMAND inside "lan", then removes the LAN.
set -eu
cd "$(dirname "$0")/.."
# A camera maker, a phone maker, no maker at all, and a MAC that MainActivity names itself.
macs=(a4:14:37:00:00:02 00:03:93:00:00:03 02:00:00:00:00:04 08:10:79:00:00:05)

down() {
    ip netns del lan 2>/dev/null || true
    for i in 2 3 4 5; do ip netns del lanhost$i 2>/dev/null || true; done
}
down
trap down EXIT
ip netns add lan
ip -n lan link set lo up
ip -n lan link add wlan0 address 02:77:00:00:00:01 type bridge
ip -n lan addr add 10.77.0.1/29 dev wlan0
ip -n lan link set wlan0 up
i=2
for mac in "${macs[@]}"; do
    ip netns add lanhost$i
    ip -n lan link add host$i type veth peer name eth0 netns lanhost$i
    ip -n lan link set host$i master wlan0 up
    ip -n lanhost$i link set eth0 address $mac up
    ip -n lanhost$i addr add 10.77.0.$i/29 dev eth0
    i=$((i + 1))
done

rm -rf target/lan
mkdir -p target/lan
names="www.atoolbox.net services13.ieee.org"
echo "127.0.0.1 localhost $names $(hostname)" > target/lan/hosts
keytool -genkeypair -keystore target/lan/server.p12 -storetype PKCS12 -storepass changeit -alias lookup \
    -keyalg RSA -keysize 2048 -validity 2 -dname CN=lookup -ext SAN=dns:${names// /,dns:} 2>/dev/null
keytool -exportcert -keystore target/lan/server.p12 -storepass changeit -alias lookup -file target/lan/server.crt >/dev/null
keytool -importcert -noprompt -keystore target/lan/trust.jks -storetype JKS -storepass changeit \
    -alias lookup -file target/lan/server.crt >/dev/null

ip netns exec lan "$@"
