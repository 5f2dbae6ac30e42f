/*
 * A checked reader exception built from either a File or a ByteStream. The message appends the
 * file's toString, or the stream's hashCode.
 */
package com.zalratec.exception;

import com.dallatec.reader.ByteStream;

import java.io.File;

public final class UnknowFileException extends ReaderException
{

    private static final long serialVersionUID = -4427570958671835843L;

    File file;

    public UnknowFileException(File unknownFile)
    {
        super("UnknowFileException " + unknownFile.toString());
    }

    public UnknowFileException(ByteStream stream)
    {
        super("UnknowFileException " + stream.hashCode());
    }

    private File getFile()
    {
        return file;
    }
}
