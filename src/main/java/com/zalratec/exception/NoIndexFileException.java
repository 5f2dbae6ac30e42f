/*
 * A checked ReaderException about the given File, whose toString is appended to the message and
 * which is also kept in file.
 */
package com.zalratec.exception;

import java.io.File;

public final class NoIndexFileException extends ReaderException
{

    private static final long serialVersionUID = -400553013378165085L;
    File file;

    public NoIndexFileException(File indexFile)
    {
        super("NoIndexFileException " + indexFile.toString());
        file = indexFile;
    }

    private File getFile()
    {
        return file;
    }

}
