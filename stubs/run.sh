#!/usr/bin/env bash
# Starts cyberex.Cyberex "$@" against the stand-ins of this machine, after `mvn package`:
# the SMTP stand-in, python3's smtpd DebuggingServer on 127.0.0.1:2525, which prints each mail it
# receives, and the Oracle stand-in of cyberex.properties, whose schema (stubs/schema.sql) is laid
# first. Stops the SMTP stand-in when the run ends.
cd "$(dirname "$0")/.."
python3 -u -W ignore -m smtpd -n -c DebuggingServer 127.0.0.1:2525 &
trap "kill $!" EXIT
java -cp "target/classes:target/lib/*" org.h2.tools.RunScript -url jdbc:oracle-h2:./target/cyberex -user sa -script stubs/schema.sql
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/2525) 2>/dev/null && break; sleep 0.1; done
java -cp "target/classes:target/lib/*" cyberex.Cyberex "$@"
