/*
 * The checked base of the reader exceptions, carrying only a message.
 */
package com.zalratec.exception;

public class ReaderException extends java.lang.Exception
{
    public ReaderException(String msg)
      {
         super(msg);
      }
}
