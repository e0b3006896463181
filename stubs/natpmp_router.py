#!/usr/bin/env python3
"""Stand-in for the router that WolPortMapper asks for a Wake-on-LAN port mapping.

It is not a router: a NAT-PMP responder (RFC 6886) that maps whatever it is asked, keeps
nothing, and prints each request on one line. Run it only inside a network namespace of its
own that holds the router's address, e.g.:
    unshare -n sh -c 'ip link set lo up; ip addr add 192.168.1.1/32 dev lo; python3 stubs/natpmp_router.py'
"""
import socket
import struct
import sys
import time

ADDRESS = sys.argv[1] if len(sys.argv) > 1 else "192.168.1.1"
EXTERNAL_ADDRESS = "203.0.113.1"  # documentation range: what the router says it is on the internet
started = time.monotonic()

sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind((ADDRESS, 5351))
print(f"NAT-PMP stand-in listening on {ADDRESS}:5351", flush=True)
while True:
    data, sender = sock.recvfrom(1100)
    if len(data) < 2 or data[0] != 0:
        continue  # version 2 is PCP: not answered
    seconds = int(time.monotonic() - started)
    op = data[1]
    if op == 0:
        print("external address request", flush=True)
        reply = struct.pack(">BBHI4s", 0, 128, 0, seconds, socket.inet_aton(EXTERNAL_ADDRESS))
    elif op in (1, 2) and len(data) >= 12:
        internal, external, lifetime = struct.unpack(">HHI", data[4:12])
        protocol = "UDP" if op == 1 else "TCP"
        if lifetime == 0:
            print(f"unmap {protocol} internal {internal}", flush=True)
            external = 0
        else:
            external = external or internal
            print(f"map {protocol} internal {internal} external {external} lifetime {lifetime}", flush=True)
        reply = struct.pack(">BBHIHHI", 0, 128 + op, 0, seconds, internal, external, lifetime)
    else:
        continue
    sock.sendto(reply, sender)
