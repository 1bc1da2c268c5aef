// Стенд JCPXMLDSigInit из КриптоПро JCP: инициализирует Apache Santuario.
package ru.CryptoPro.JCPxml.xmldsig;

public class JCPXMLDSigInit {
	public static void init() {
		org.apache.xml.security.Init.init();
	}
}
