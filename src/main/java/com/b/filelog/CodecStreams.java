/*
 * Exposes a paired decoder and encoder behind one closeable handle.
 */
package com.b.filelog;

import java.io.Closeable;

public interface CodecStreams extends Closeable {
    public Decoder getDecoder();

    public Encoder getEncoder();

}
