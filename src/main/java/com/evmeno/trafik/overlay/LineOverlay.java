/*
 * Declares an empty class with no fields or methods.
 */
package com.evmeno.trafik.overlay;

public class LineOverlay
{
}
