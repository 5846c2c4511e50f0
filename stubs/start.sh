#!/bin/bash
# Starts the stand-ins on loopback in the background (build first: mvn -B -q process-test-classes).
# SIP server stand-in on 5061 (TLS; transports 2 and 3), tinyproxy with basic authentication on 8888
# behind a TLS front on 8889 (transport 5), the tunnel server stand-in on 5062 (TLS, transport 4) and
# 5063 (plain, reached through the proxy for transport 5), the HTTP stand-in on 8090 (uploads go to
# /tmp/quarivia-uploads, files served from target/native) and dnsmasq for quarivia.test on 5353.
# Their pids go to /tmp/quarivia-stubs.pids.
cd "$(dirname "$0")/.."
CP=target/classes:target/test-classes
mkdir -p /tmp/quarivia-uploads
java -cp $CP stubs.SipServerStub 5061 127.0.0.1 300 > /tmp/quarivia-sipstub.log 2>&1 &
echo $! > /tmp/quarivia-stubs.pids
tinyproxy -d -c stubs/tinyproxy.conf > /tmp/quarivia-tinyproxy.log 2>&1 &
echo $! >> /tmp/quarivia-stubs.pids
java -cp $CP stubs.SipServerStub front 8889 8888 > /tmp/quarivia-front.log 2>&1 &
echo $! >> /tmp/quarivia-stubs.pids
java -cp $CP stubs.HttpServerStub 8090 stubs/users.txt /tmp/quarivia-uploads target/native > /tmp/quarivia-http.log 2>&1 &
echo $! >> /tmp/quarivia-stubs.pids
dnsmasq --conf-file=stubs/dnsmasq.conf --port=5353 --keep-in-foreground > /tmp/quarivia-dns.log 2>&1 &
echo $! >> /tmp/quarivia-stubs.pids
java -cp $CP stubs.TunnelServerStub 5062 5063 > /tmp/quarivia-tunnel.log 2>&1 &
echo $! >> /tmp/quarivia-stubs.pids
sleep 1
