/*
 * A checked reader exception for a version byte, kept in version and printed as a signed decimal,
 * so 0xFF shows as -1.
 */
package com.zalratec.exception;

public final class UnknowVersionException extends ReaderException
{

    private static final long serialVersionUID = 3424188114916532337L;
    byte version;

    public UnknowVersionException(byte ver)
    {
        super("UnknowFileException ver=" + ver);
        version = ver;
    }

    private byte getVersion()
    {
        return version;
    }

}
