// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
package com.apple.dnssd;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Key=value pairs in the DNS TXT wire form: each a length byte, then its bytes. */
public class TXTRecord {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void set(String key, String value) {
        entries.put(key, value);
    }

    public byte[] getRawBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            byte[] pair = (entry.getKey() + "=" + entry.getValue()).getBytes(StandardCharsets.UTF_8);
            // Cuts pairs over 255 bytes, where Bonjour's TXTRecord throws instead.
            out.write(Math.min(pair.length, 255));
            out.write(pair, 0, Math.min(pair.length, 255));
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
