/*
 * Constants for .rr files: extension, format version, marker text, minimum short.
 */
package com.dallatec.reader;

public interface RrConstants {
	String FILE_EXTENSION = ".rr";
	short MIN_SENTINEL = -32768;
	int FORMAT_VERSION = 2;
	String RR_MARKER = "RR";
}
