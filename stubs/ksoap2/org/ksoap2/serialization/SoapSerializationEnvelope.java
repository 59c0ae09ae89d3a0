/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the outgoing SoapObject as a SOAP 1.1
 * envelope and reads the answer's body element back into bodyIn.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET services want the properties in the element's own (default) namespace. */
	public boolean dotNet;
	public Object bodyIn;
	public Object bodyOut;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	public String write() {
		SoapObject so = (SoapObject) bodyOut;
		String prefix = dotNet ? "" : "n0:";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:soap=\"")
				.append(ENV).append("\"><soap:Body><").append(prefix).append(so.name)
				.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.namespace)).append("\">");
		for (java.util.Map.Entry<String, Object> p : so.properties.entrySet()) {
			String tag = prefix + p.getKey();
			if (p.getValue() == null) {
				sb.append('<').append(tag).append(" xsi:nil=\"true\"/>");
			} else {
				sb.append('<').append(tag).append('>').append(escape(p.getValue().toString()))
						.append("</").append(tag).append('>');
			}
		}
		return sb.append("</").append(prefix).append(so.name).append("></soap:Body></soap:Envelope>").toString();
	}

	/** The first element inside soap:Body becomes bodyIn, its child elements its properties. */
	public void read(Element envelope) {
		Node body = envelope.getElementsByTagNameNS(ENV, "Body").item(0);
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				SoapObject so = new SoapObject(n.getNamespaceURI(), n.getLocalName());
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeType() == Node.ELEMENT_NODE) {
						so.addProperty(c.getLocalName(), c.getTextContent());
					}
				}
				bodyIn = so;
				return;
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
