/*
 * Declares an empty interface with no members, visible only within this package.
 */
package com.dallatec.reader.marker;

interface Marker {
}
