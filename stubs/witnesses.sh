#!/usr/bin/env bash
# Witness servers: starts three real ZooKeeper servers (QuorumPeerMain from target/lib) on loopback,
# client ports 2181-2183, each with its own config, data and log under the folder given; stops them.
# Usage: bash stubs/witnesses.sh start|stop [folder, default run/witnesses]
set -e
cd "$(dirname "$0")/.."
mkdir -p "${2:-run/witnesses}"
dir=$(cd "${2:-run/witnesses}" && pwd)
for i in 1 2 3; do
	if [ "$1" = start ]; then
		mkdir -p "$dir/zk$i"
		echo $i > "$dir/zk$i/myid"
		cat > "$dir/zk$i.cfg" <<EOF
tickTime=2000
initLimit=10
syncLimit=5
dataDir=$dir/zk$i
clientPort=$((2180 + i))
clientPortAddress=127.0.0.1
admin.enableServer=false
server.1=127.0.0.1:2888:3888
server.2=127.0.0.1:2889:3889
server.3=127.0.0.1:2890:3890
EOF
		nohup java -Dlog4j.configuration=file:conf/logger.ini -cp "target/lib/*" \
			org.apache.zookeeper.server.quorum.QuorumPeerMain "$dir/zk$i.cfg" > "$dir/zk$i.log" 2>&1 &
		echo $! > "$dir/zk$i.pid"
	elif [ -f "$dir/zk$i.pid" ]; then
		kill "$(cat "$dir/zk$i.pid")" 2>/dev/null || true
		rm -f "$dir/zk$i.pid"
	fi
done
