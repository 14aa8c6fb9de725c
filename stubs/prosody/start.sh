#!/bin/bash
# Starts the TimeBox chat server stand-in (Prosody, see prosody.cfg.lua) in the background on 127.0.0.1:5222.
# Usage: stubs/prosody/start.sh DATA_DIR
# In DATA_DIR it makes a self-signed certificate for chat.example (once), the Java truststore
# DATA_DIR/truststore.jks (password "changeit") holding it, for the app's system property
# timebox.chat.truststore, and the config DATA_DIR/prosody.cfg.lua; Prosody keeps its accounts and the rooms'
# messages in DATA_DIR/data and logs to DATA_DIR/prosody.log and prosody.err. Stop it with stop.sh DATA_DIR.
set -e
[ -n "$1" ] || { echo "usage: $0 DATA_DIR" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/data"
data=$(cd "$1" && pwd)

if [ ! -f "$data/chat.example.crt" ] || [ ! -f "$data/chat.example.key" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chat.example" \
		-addext "subjectAltName=DNS:chat.example,DNS:conference.chat.example" \
		-keyout "$data/chat.example.key" -out "$data/chat.example.crt" 2>/dev/null
fi
rm -f "$data/truststore.jks"
keytool -importcert -noprompt -alias chat.example -file "$data/chat.example.crt" \
	-keystore "$data/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1

root=false
[ "$(id -u)" = 0 ] && root=true
sed -e "/^--/!{s#@DATA_DIR@#$data#g;s#@MODULE_DIR@#$here#g;s#@RUN_AS_ROOT@#$root#g}" \
	"$here/prosody.cfg.lua" > "$data/prosody.cfg.lua"

prosody --config "$data/prosody.cfg.lua" -D
for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "chat server up on 127.0.0.1:5222 (pid $(cat "$data/prosody.pid")), truststore $data/truststore.jks"
		exit 0
	fi
	sleep 0.2
done
echo "chat server did not start; see $data/prosody.err" >&2
cat "$data/prosody.err" >&2 2>/dev/null || true
exit 1
