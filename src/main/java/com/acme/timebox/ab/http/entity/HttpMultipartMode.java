package com.acme.timebox.ab.http.entity;

/**
 * Enumeration of available multipart modes.
 *
 */
public enum HttpMultipartMode {
	/**
	 * RFC822 mode is a legacy (original) multipart mode. It uses
	 * ISO-8859-1-derived "9-bit encoding" scheme for non-ASCII field names and
	 * values (no "real" encoding) and {@code Content-Transfer-Encoding} header
	 * for binary bodies.
	 * */
	STRICT,
	/**
	 * Browser-compatible inspired mode. Uses modified UTF-8 method for
	 * non-ASCII parts encoding without binary bodies transfer encoding
	 * specification.
	 * */
	BROWSER_COMPATIBLE
}
