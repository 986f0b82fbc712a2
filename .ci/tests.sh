#!/bin/bash
# Builds the app and runs all its tests (as root). The tests run inside a network namespace that
# this script makes: its only link is a veth pair to a second namespace, the test LAN host
# (NetBIOS name LANHOST, answered by Samba's nmbd, and pings). Samba's smbd serves the share on the
# test namespace's own loopback. So no test reaches the machine's own network.
set -euo pipefail
cd "$(dirname "$0")/.."
work=${MMFRIEND_WORK:-/tmp/mmfriend-test}
app=mmapp
lan=mmlan

# Ends the servers this run started, by the PIDs it kept, and its namespaces.
cleanup() {
    for pidfile in "$work"/run/*.pid; do
        [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
    done
    ip netns del $app 2>/dev/null || true
    ip netns del $lan 2>/dev/null || true
}
keep_pid() { # a daemon's pid file, once it is written
    for i in $(seq 50); do [ -f "$1" ] && break; sleep 0.2; done
    cp "$1" "$work/run/"
}
rm -f "$work"/run/*.pid # an earlier run's PIDs may be another process's now
cleanup
trap cleanup EXIT

# Everything the build and the tests need comes from Maven Central before the network goes.
mvn -B -q test-compile dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5

rm -rf "$work"
mkdir -p "$work/run" "$work/share" "$work/lanhost"
chmod 777 "$work/share"
id mmsmb >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin mmsmb

ip netns add $app
ip netns add $lan
ip link add mmveth0 type veth peer name mmveth1
ip link set mmveth0 netns $app
ip link set mmveth1 netns $lan
ip -n $app addr add 10.213.7.1/24 dev mmveth0
ip -n $lan addr add 10.213.7.2/24 dev mmveth1
for ns in $app $lan; do ip -n $ns link set lo up; done
ip -n $app link set mmveth0 up
ip -n $lan link set mmveth1 up

samba_conf() { # folder, then extra global lines
    local dir=$1; shift
    mkdir -p "$dir"/{lock,state,cache,private,pid,log}
    {
        echo "[global]"
        for d in lock state cache pid; do echo "$d directory = $dir/$d"; done
        echo "private dir = $dir/private"
        echo "log file = $dir/log/%m.log"
        echo "bind interfaces only = yes"
        echo "disable spoolss = yes"
        echo "load printers = no"
        printf '%s\n' "$@"
    } > "$dir/smb.conf"
}

samba_conf "$work/lanhost" "netbios name = LANHOST" "workgroup = MMTEST" \
    "interfaces = 10.213.7.2/24" "local master = no" "domain master = no" "preferred master = no"
ip netns exec $lan nmbd -D -s "$work/lanhost/smb.conf"
keep_pid "$work/lanhost/pid/nmbd.pid"

# jcifs 1.3 speaks SMB1 with NTLM. Its MSRPC share list can wait 30 s on Samba's on-demand RPC
# helpers; with none started it takes the RAP share list at once.
samba_conf "$work/smb" "netbios name = MMSERVER" "workgroup = MMTEST" "interfaces = lo" \
    "server min protocol = NT1" "ntlm auth = yes" "smb ports = 445" "disable netbios = yes" \
    "rpc start on demand helpers = no" "rpc_server:srvsvc = disabled" \
    "[share]" "path = $work/share" "read only = no" "valid users = mmsmb" \
    "force create mode = 0666" "force directory mode = 0777"
printf 'mmpass\nmmpass\n' | smbpasswd -c "$work/smb/smb.conf" -s -a mmsmb >/dev/null
ip netns exec $app smbd -D -s "$work/smb/smb.conf"
keep_pid "$work/smb/pid/smbd.pid"

ip netns exec $app env MMFRIEND_SHARE="$work/share" mvn -B -o test "$@"
