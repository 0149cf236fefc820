package com.zalnelia.core.handlers.audio;

import org.apache.http.entity.EntityTemplate;

/**
 * Response entity written by a CacheContentProducer, with its length known in advance.
 */
public class CacheEntityTemplate extends EntityTemplate {
    private final long contentLength;

    public CacheEntityTemplate(CacheContentProducer producer, long contentLength) {
        super(producer);
        this.contentLength = contentLength;
    }

    /**
     * EntityTemplate alone reports an unknown length (-1); this gives the response a fixed length.
     */
    @Override
    public long getContentLength() {
        return contentLength;
    }
}
