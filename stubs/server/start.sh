#!/usr/bin/env bash
# Makes the stand-in server's certificate (for the hosts in ./hosts) and trust store, compiles the
# server and starts it on 127.0.0.1:443 in the background; it stops when the process $1 ends.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${STUB_SERVER_OUT:-$here/../../target/stub-server}
mkdir -p "$out/classes"
if [ ! -f "$out/server.p12" ] || [ "$here/hosts" -nt "$out/server.p12" ]; then
  rm -f "$out/server.p12"
  san=$(awk '{printf "%sdns:%s", (NR>1?",":""), $2}' "$here/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "san=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
  rm -f "$out/truststore.jks"
  keytool -importcert -noprompt -alias stub -file "$out/server.cer" -keystore "$out/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
javac -nowarn -d "$out/classes" $(find "$here/src" -name '*.java')
# Stops only the server that this checkout started before (its pid is kept beside its log).
old=$(cat "$out/server.pid" 2>/dev/null || true)
if [ -n "$old" ] && grep -q stubserver.StubServer "/proc/$old/cmdline" 2>/dev/null; then kill "$old"; fi
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null || break
  sleep 0.2
done
nohup java -cp "$out/classes" -Dstub.data="$here/data" stubserver.StubServer "$out/server.p12" 443 "${1:-$PPID}" > "$out/server.log" 2>&1 &
pid=$!
echo $pid > "$out/server.pid"
for _ in $(seq 50); do
  grep -q listening "$out/server.log" && exit 0
  kill -0 $pid 2>/dev/null || break
  sleep 0.2
done
echo "stub server did not start" >&2; cat "$out/server.log" >&2; exit 1
