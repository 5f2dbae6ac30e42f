/*
 * Declares an empty final class with no fields and no methods.
 */
package com.pelveno.export;

public final class EmptyMarker {
}
