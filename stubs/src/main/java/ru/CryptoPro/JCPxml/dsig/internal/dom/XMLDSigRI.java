// Стенд провайдера XMLDSigRI из КриптоПро JCP: JSR 105 от Apache Santuario с методами ГОСТ.
package ru.CryptoPro.JCPxml.dsig.internal.dom;

import java.security.Provider;

public class XMLDSigRI extends Provider {
	private static final long serialVersionUID = 1L;

	public XMLDSigRI() {
		super("JCPxml", "1.0", "Стенд XMLDSigRI КриптоПро JCP");
		put("XMLSignatureFactory.DOM", "org.apache.jcp.xml.dsig.internal.dom.GostXMLSignatureFactory");
		put("KeyInfoFactory.DOM", "org.apache.jcp.xml.dsig.internal.dom.DOMKeyInfoFactory");
	}
}
