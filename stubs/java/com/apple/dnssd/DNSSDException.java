// Stand-in for Apple's Bonjour Java API (com.apple.dnssd), which no registry serves. Only what Off calls.
package com.apple.dnssd;

public class DNSSDException extends Exception {
    public static final int UNKNOWN = -65537;
    private final int errorCode;

    public DNSSDException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
