// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
package com.apple.dnssd;

public interface DNSSDService {
    void stop();
}
