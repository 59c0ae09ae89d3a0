/*
 * Stand-in for ksoap2's SoapEnvelope (no registry here serves ksoap2): only what
 * sendTrafficDataService uses.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
