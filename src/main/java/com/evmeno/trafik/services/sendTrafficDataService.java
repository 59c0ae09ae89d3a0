/*
 * Sends one GPS reading to a SOAP web service and returns the service's result string. sendData
 * builds a GPSData request, posts it in a SOAP 1.1 envelope and reads GPSDataResult from the
 * reply. Any failure returns the literal string NULL instead.
 */
package com.evmeno.trafik.services;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class sendTrafficDataService {

	String resultSet = null;

	public String sendData(double zaman, float boylam, float enlem, short hiz,
			short yon, String arac_id, byte arac_kimlik) {
		try {
			String namespace = "http://tempuri.org/";
			// The endpoint host comes from the trafik.server system property, with a fixed
			// default.
			String uri = System.getProperty("trafik.server", "http://203.0.113.10") + "/TrafficListener/trafficListenerService.asmx";

			SoapObject request = new SoapObject(namespace, "GPSData");
			// Each value is sent as its string form, so a speed of 42 becomes "42".
			request.addProperty("time", String.valueOf(zaman));
			request.addProperty("longitude", String.valueOf(boylam));
			request.addProperty("latitude", String.valueOf(enlem));
			request.addProperty("speed", String.valueOf(hiz));
			request.addProperty("direction", String.valueOf(yon));
			request.addProperty("vehicleID", arac_id);
			request.addProperty("vehicleType", String.valueOf(arac_kimlik));
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// The dotNet flag makes ksoap2 shape the request the way a .NET service expects.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(uri);
			androidHttpTransport.debug = true;

			// The SOAPAction is the namespace followed by the method name.
			androidHttpTransport.call(namespace + "GPSData", envelope);

			SoapObject response = (SoapObject) envelope.bodyIn;

			resultSet = response.getPropertyAsString("GPSDataResult");

		} catch (Exception e) {
			resultSet = "NULL";
		}
		return resultSet;
	}

}
