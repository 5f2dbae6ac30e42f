/*
 * Callback contract that receives an array of shorts together with an int total.
 */
package com.dalravik.io.stream;

public interface ShortDataListener
{
  public abstract void onShortData(short[] shorts, int total);
}
