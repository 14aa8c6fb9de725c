-- Prosody config template of the TimeBox chat server stand-in (stubs/prosody). start.sh writes it with
-- absolute paths to DATA_DIR/prosody.cfg.lua: @DATA_DIR@ is the data dir given at start, @MODULE_DIR@ this
-- directory (for mod_timebox_muc), @RUN_AS_ROOT@ true when started by root.
-- The app's chat.service.MucService logs in on 127.0.0.1:5222 to the service "chat.example": TLS required,
-- no SASL, legacy jabber:iq:auth with user = userid and password = chatpwd; its group chats are rooms
-- <chat_id>@conference.chat.example.

run_as_root = @RUN_AS_ROOT@
pidfile = "@DATA_DIR@/prosody.pid"
data_path = "@DATA_DIR@/data"
certificates = "@DATA_DIR@"
plugin_paths = { "@MODULE_DIR@" }
log = {
	info = "@DATA_DIR@/prosody.log";
	error = "@DATA_DIR@/prosody.err";
}

-- loopback only, client connections only
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
modules_disabled = { "s2s", "s2s_auth_certs" }

modules_enabled = {
	"tls";
	"legacyauth";
	"roster";
	"disco";
	"ping";
}

c2s_require_encryption = true
allow_unencrypted_plain_auth = false
allow_registration = false
authentication = "internal_hashed"
storage = "internal"

VirtualHost "chat.example"
	ssl = {
		certificate = "@DATA_DIR@/chat.example.crt";
		key = "@DATA_DIR@/chat.example.key";
	}
	modules_enabled = { "timebox_muc" }

Component "conference.chat.example" "muc"
	modules_enabled = { "timebox_muc" }
	restrict_room_creation = false
	muc_room_locking = false
