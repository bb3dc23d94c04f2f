#!/usr/bin/env bash
# Lays out CS node N's installation folder (default run/nodeN) with the Windows stand-ins, then
# starts its failover client there, with stubs/bin first on PATH. With LAYOUT_ONLY=1 it only lays
# the folder out. Usage: bash stubs/node.sh N [folder]
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
n=$1
dir=${2:-$top/run/node$n}
rm -rf "$dir"
mkdir -p "$dir/conf" "$dir/bin" "$dir/services"
dir=$(cd "$dir" && pwd)
cfg="$dir/conf/cvfailover.cfg"
sed -e "s/^myId=.*/myId=$n/" -e "s/^csIP=.*/csIP=127.0.0.1$n/" "$top/conf/cvfailover.cfg" > "$cfg"
cp "$top/conf/logger.ini" "$dir/conf/"
# what the code opens through Windows paths
ln -s conf/cvfailover.cfg "$dir/conf\\cvfailover.cfg"
ln -s conf/logger.ini "$dir/conf\\logger.ini"
ln -s "$top/stubs/node/record.cmd" "$dir/bin\\DR.bat"
ln -s "$top/stubs/node/record.cmd" "$dir/bin\\DRFailback.bat"
ln -s "$top/stubs/node/record.cmd" "$dir/bin/log_backup.cmd"
ln -s "$top/stubs/node/record.cmd" "$dir/bin/log_restore.cmd"
ln -s "$top/stubs/node/status.cmd" "$dir/bin/simpana_status.cmd"

instance=$(sed -n 's/^CSInstance=//p' "$cfg")
instance=${instance:-Instance001}
for service in $(sed -n 's/^servicesInStopOrder=//p' "$cfg" | tr ',' ' '); do
	if [ "${service#*:}" = 1 ]; then
		echo STOPPED > "$dir/services/${service%%:*}$instance"
	else
		echo STOPPED > "$dir/services/${service%%:*}($instance)"
	fi
done
key="HKEY_LOCAL_MACHINE\\SOFTWARE\\TelneRex Systems\\Galaxy\\$instance"
cat > "$dir/registry" <<EOF
$key\\Base\\dBASEHOME=$dir/base
$key\\Database\\sINSTANCE=localhost\\CS${n}SQL
$key\\Database\\pACCESS=02sasqlpass$n
EOF
echo "sa sqlpass$n" > "$dir/sql.credentials"
javaHome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$javaHome/include" -I"$javaHome/include/linux" -o "$dir/base\\WorkflowEvent.dll" "$top/stubs/WorkflowEvent.c"
touch "$dir/../dns.txt"

[ -n "$LAYOUT_ONLY" ] && exit 0
export CVFAILOVER_NODE="$dir" TEMP="$dir/TEMP" PATH="$top/stubs/bin:$PATH"
cd "$dir"
exec java -cp "$top/target/classes:$top/target/lib/*" com.telnerex.CvFailover.CvFailoverClient "$cfg"
