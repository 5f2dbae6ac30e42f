/*
 * Declares a final class with no fields or methods.
 */
package com.b.filelog;

public final class CodecHolder {
}
