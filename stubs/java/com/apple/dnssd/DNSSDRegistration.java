// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
package com.apple.dnssd;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DNSSDRegistration implements DNSSDService {
    private final JmDNS jmdns;
    private final ServiceInfo serviceInfo;

    DNSSDRegistration(JmDNS jmdns, ServiceInfo serviceInfo) {
        this.jmdns = jmdns;
        this.serviceInfo = serviceInfo;
    }

    public DNSRecord getTXTRecord() {
        return new DNSRecord(serviceInfo);
    }

    @Override
    public void stop() {
        jmdns.unregisterService(serviceInfo);
    }
}
