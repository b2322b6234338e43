-- Prosody 0.12 config for the tests and the README's try-it steps.
-- @RUN@ is replaced by the run folder (pid, log and data live there).
daemonize = false
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
proxy65_ports = { 5000 }
s2s_ports = { }
component_ports = { 5222 + 125 } -- 5347; .ci/prosody-start moves it with the c2s port (stubs/Gateway.java)
http_ports = { }
https_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
admins = { "admin@localhost" }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "version"; "time"; "register";
	"vcard_legacy"; "private"; "admin_adhoc" }
modules_disabled = { "s2s"; "tls" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	muc_room_locking = false
	muc_room_default_public = true

-- user directory (jabber:iq:search), from the prosody-modules package
Component "search.localhost" "vjud"
	vjud_mode = "all"

-- the phone gateway: stubs/Gateway.java stands in for both
Component "voice.example"
	component_secret = "secret"
Component "gtalk2voip.com"
	component_secret = "secret"

Component "proxy.localhost" "proxy65"
	proxy65_address = "127.0.0.1"
