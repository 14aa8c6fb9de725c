#!/bin/bash
# Creates (or resets the password of) a chat account on the TimeBox chat server stand-in started with
# start.sh DATA_DIR: user = the app's userid, password = its chatpwd. The backend stand-in calls it when a
# user registers. Works once start.sh has run on DATA_DIR, whether the server runs or not.
# Usage: stubs/prosody/register.sh DATA_DIR USER PASSWORD
[ $# = 3 ] || { echo "usage: $0 DATA_DIR USER PASSWORD" >&2; exit 2; }
exec prosodyctl --config "$(cd "$1" && pwd)/prosody.cfg.lua" register "$2" chat.example "$3"
