// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
// It hands the work on to JmDNS.
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DNSSD {
    private static JmDNS jmdns;

    /** Publishes the service through JmDNS, then tells the listener on a thread of its own. */
    public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, String regType, String domain,
                                             String host, int port, TXTRecord txtRecord, RegisterListener listener) throws DNSSDException {
        // ifIndex and host are ignored here. In Bonjour they pick the interface and the target
        // host.
        String fullDomain = domain == null ? "local." : domain;
        try {
            synchronized (DNSSD.class) {
                if (jmdns == null) {
                    jmdns = JmDNS.create();
                }
            }
            String name = serviceName == null ? InetAddress.getLocalHost().getHostName() : serviceName;
            byte[] text = txtRecord == null ? new byte[0] : txtRecord.getRawBytes();
            ServiceInfo serviceInfo = ServiceInfo.create(regType + "." + fullDomain, name, port, 0, 0, text);
            DNSSDRegistration registration = new DNSSDRegistration(jmdns, serviceInfo);
            new Thread(() -> {
                try {
                    jmdns.registerService(serviceInfo);
                    listener.serviceRegistered(registration, flags, name, regType, fullDomain);
                } catch (IOException e) {
                    listener.operationFailed(registration, DNSSDException.UNKNOWN);
                }
            }, "DNSSD register").start();
            return registration;
        } catch (IOException e) {
            throw new DNSSDException(DNSSDException.UNKNOWN, "Service registration failed", e);
        }
    }
}
