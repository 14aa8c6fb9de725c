package com.acme.timebox.ab.http.entity.mine.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A content body for a MIME multi-part entity.
 *
 */
public interface ContentBody extends ContentDescriptor {

	/**
	 * Returns the file name of the body.
	 */
	String getFilename();

	/**
	 * Writes out the content of this body as a stream of bytes to the output
	 * stream.
	 *
	 * @param out
	 *            output stream to write to.
	 * @param writeByteListener
	 *            listener notified about the written bytes.
	 */
	void writeTo(OutputStream out,WriteByteListener writeByteListener) throws IOException;
}
