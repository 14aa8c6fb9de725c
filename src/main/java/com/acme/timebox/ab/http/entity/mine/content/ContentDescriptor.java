package com.acme.timebox.ab.http.entity.mine.content;

/**
 * Describes the content of a MIME multi-part body (super-interface of ContentBody).
 */
public interface ContentDescriptor {
}
