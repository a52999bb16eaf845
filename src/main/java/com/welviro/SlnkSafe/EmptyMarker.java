/*
 * Empty final class with no fields or methods.
 */
package com.welviro.SlnkSafe;

public final class EmptyMarker {
}
