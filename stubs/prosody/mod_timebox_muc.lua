-- mod_timebox_muc: Prosody module of the TimeBox chat server stand-in (stubs/prosody).
-- It answers the custom IQ that the app's chat.service.MucService sends (chat/service/MucPacketIQ):
--   <iq type="get"><muc xmlns="http://muc.service.example/openfire/muc">
--     <room>CHAT_ID</room> [<action>board|count</action>] [<tag>board</tag>] <before>STAMP</before></muc></iq>
-- from the messages the rooms stored. A board is a room message whose body starts with
-- "<type>board</type><attachment>...", as MucService.sendBoard sends it; every other message is a chat message.
--
-- Loaded on the MUC component, it keeps rooms free of passwords (see below), stores each groupchat message
-- with a body (its own archive store "timebox_muc", one list per room) and stamps the broadcast copy with
-- <delay stamp="...ms"/>, so the client gets the send time of live messages and can match them with the same
-- message synced from history.
-- Loaded on the VirtualHost, it answers the IQ:
--   no action: the chat messages sent before STAMP, newest first, at most 30, each as a <message> from
--              room@conference/nick with <body>, <delay xmlns="urn:xmpp:delay" stamp="yyyy-MM-ddTHH:mm:ss.SSSZ"/>
--              and <muc xmlns=...><room>CHAT_ID</room></muc>; then the result
--              <iq type="result"><muc xmlns=...><room>CHAT_ID</room></muc></iq>, which ends the sync;
--   board:     the same for boards; the result carries <action>board</action>;
--   count:     no messages; the result <muc xmlns=... size="N"> with <room>, <action>count</action> (and <tag>)
--              counts the messages (with tag board: the boards) sent before STAMP by the other occupants.

local st = require "util.stanza";
local jid_split = require "util.jid".split;
local jid_resource = require "util.jid".resource;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local datetime = require "util.datetime";
local now = require "util.time".now;

local xmlns_timebox = "http://muc.service.example/openfire/muc";
local store_name = "timebox_muc";
local page_size = 30;

local function stamp(ms)
	return os.date("!%Y-%m-%dT%H:%M:%S", math.floor(ms / 1000)) .. string.format(".%03dZ", ms % 1000);
end

-- "2015-06-10T08:00:01.500Z" -> milliseconds since the epoch
local function parse_stamp(s)
	local sec = datetime.parse(s);
	if not sec then return nil; end
	local frac = s:match("T%d%d:%d%d:%d%d%.(%d+)") or "";
	return math.floor(sec) * 1000 + tonumber((frac .. "000"):sub(1, 3));
end

local function is_board(body)
	return body:match("^<type>(.-)</type>") == "board";
end

if module:get_host_type() == "component" then
	local archive = module:open_store(store_name, "archive");

	-- The app joins every room with the user's own chat password. Its rooms have no password, so the
	-- creator's password does not become the room's (Prosody would take it as the room secret).
	module:hook("muc-room-pre-create", function(event)
		local muc_x = event.stanza:get_child("x", "http://jabber.org/protocol/muc");
		if muc_x then
			muc_x:maptags(function(child)
				if child.name == "password" then
					return nil;
				end
				return child;
			end);
		end
	end, 10);

	module:hook("muc-broadcast-message", function(event)
		local room, stanza = event.room, event.stanza;
		local body = stanza:get_child_text("body");
		if stanza.attr.type ~= "groupchat" or not body then
			return;
		end
		local ms = math.floor(now() * 1000);
		stanza:add_direct_child(st.stanza("delay", { xmlns = "urn:xmpp:delay", stamp = stamp(ms) }));
		local stored = st.clone(stanza);
		stored.attr.to = nil;
		-- the store keeps whole seconds; the delay stamp keeps the milliseconds
		local ok, err = archive:append((jid_split(room.jid)), nil, stored, math.floor(ms / 1000), is_board(body) and "board" or "msg");
		if not ok then
			module:log("error", "Could not store message of %s: %s", room.jid, err);
		end
	end);
	return;
end

local muc_host = module:get_option_string("timebox_muc_host", "conference." .. module.host);
local archive; -- the MUC component's store, opened on first use (the component may start after this host)

module:hook("iq-get/self/" .. xmlns_timebox .. ":muc", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local room = query:get_child_text("room");
	local action = query:get_child_text("action");
	local tag = query:get_child_text("tag");
	local before = query:get_child_text("before");
	local node = room and nodeprep(room);
	local before_ms = before and parse_stamp(before) or math.floor(now() * 1000);
	if not node or (action and action ~= "" and action ~= "board" and action ~= "count") then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local count = action == "count";
	local kind = ((count and tag == "board") or action == "board") and "board" or "msg";

	archive = archive or require "core.storagemanager".open(muc_host, store_name, "archive");
	local iter, err = archive:find(node, { with = kind, ["end"] = math.floor(before_ms / 1000), reverse = true });
	if not iter then
		origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
		return true;
	end

	local size = 0;
	for _, item in iter do
		local ms = parse_stamp(item:get_child("delay", "urn:xmpp:delay").attr.stamp);
		if ms < before_ms then
			if count then
				if jid_resource(item.attr.from) ~= origin.username then
					size = size + 1;
				end
			else
				local msg = st.message({ to = stanza.attr.from, from = item.attr.from, id = item.attr.id })
					:text_tag("body", item:get_child_text("body"))
					:tag("delay", { xmlns = "urn:xmpp:delay", stamp = stamp(ms) }):up()
					:tag("muc", { xmlns = xmlns_timebox }):text_tag("room", room):up();
				origin.send(msg);
				size = size + 1;
				if size == page_size then
					break;
				end
			end
		end
	end

	local reply = st.reply(stanza):tag("muc", { xmlns = xmlns_timebox, size = count and tostring(size) or nil });
	reply:text_tag("room", room);
	if action and action ~= "" then
		reply:text_tag("action", action);
	end
	if tag then
		reply:text_tag("tag", tag);
	end
	origin.send(reply);
	return true;
end);
