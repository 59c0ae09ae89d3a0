/*
 * Declares an empty class, with no fields and no methods.
 */
package com.evmeno.trafik.view;

public class RouteData {
}
