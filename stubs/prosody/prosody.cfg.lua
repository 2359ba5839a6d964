-- Chat server for the app (Debian's prosody), local runs and CI only.
-- Start from the repo root (the data folder must exist first): mkdir -p target/prosody && prosody --config stubs/prosody/prosody.cfg.lua -F
-- data_path is taken against the working directory (the repo root); pidfile against data_path.
-- Accounts: prosodyctl --config stubs/prosody/prosody.cfg.lua register USER 203.0.113.10 USER
daemonize = false
run_as_root = true
data_path = "target/prosody"
pidfile = "prosody.pid"
log = { info = "*console" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
certificates = "."
modules_enabled = { "roster", "saslauth", "disco", "posix", "offline", "ping" }

VirtualHost "203.0.113.10"
