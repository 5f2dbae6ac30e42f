/*
 * Callback contract with a single fire method that takes no arguments and returns nothing.
 */
package com.dalravik.io.stream;

public interface Signal
{
  public abstract void fire();
}
