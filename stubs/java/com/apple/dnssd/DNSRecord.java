// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
package com.apple.dnssd;

import javax.jmdns.ServiceInfo;

/** The TXT record of a registered service: update replaces it in JmDNS. */
public class DNSRecord {
    private final ServiceInfo serviceInfo;

    DNSRecord(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void update(int flags, byte[] rData, int ttl) throws DNSSDException {
        try {
            serviceInfo.setText(rData);
        } catch (IllegalStateException e) {
            throw new DNSSDException(DNSSDException.UNKNOWN, "TXT record update failed", e);
        }
    }

    @Override
    public String toString() {
        return serviceInfo.getNiceTextString();
    }
}
