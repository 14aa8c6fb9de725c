package com.acme.timebox.ab.http.ssl;

/**
 * Extends Error rather than Exception, so callers need not declare or catch it.
 */
public class AuthSSLInitializationError extends Error {
		
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new AuthSSLInitializationError.
     */
    public AuthSSLInitializationError() {
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError with the specified message string.
     * 
     * @param message The error message
     */
    public AuthSSLInitializationError(final String message) {
        super(message);
    }
}
