/*
 * Test helpers. parse reads a UTF-8 string into a namespace-aware DOM. assertSigned checks that
 * exactly one ds:Signature exists and is a direct child of the root, and that its embedded
 * certificate equals KeyStoreBean's current one. It then verifies SignatureValue and recomputes
 * DigestValue over the document with the signature removed. assertSigned changes the document it
 * is given, so callers should not reuse it afterwards.
 */
package com.garnenor.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Проверка подписи ГОСТ, вложенной в корневой элемент документа.
 */
public class SignatureAssert {

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * SignatureValue проверяется по каноническому SignedInfo открытым ключом сертификата из подписи,
	 * DigestValue - по документу без подписи (ссылка URI="" и преобразование enveloped).
	 */
	public static void assertSigned(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		// getElementsByTagNameNS searches the whole tree, so a second Signature nested deeper also
		// fails this check.
		assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals(root, signature.getParentNode());

		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(decode(signature, "X509Certificate")));
		// The comparison is with the certificate currently loaded, so a test must check with the
		// same container it signed with.
		assertEquals(KeyStoreBean.getInstance().getCertificate(), cert);

		ByteArrayOutputStream signedInfo = new ByteArrayOutputStream();
		// Exclusive C14N without comments, the same CanonicalizationMethod XMLSignDoc puts in
		// SignedInfo.
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
				.canonicalizeSubtree(signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignedInfo").item(0), signedInfo);
		Signature verifier = Signature.getInstance("GOST3411withGOST3410EL");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(signedInfo.toByteArray());
		assertTrue(verifier.verify(decode(signature, "SignatureValue")), "SignatureValue");

		byte[] digest = decode(signature, "DigestValue");
		// Removing the signature by hand does what the enveloped transform does. The remaining
		// node-set is then turned into octets by inclusive C14N 1.0, as XML Signature requires for
		// a reference whose transforms end in a node-set.
		root.removeChild(signature);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(doc, content);
		assertArrayEquals(digest, MessageDigest.getInstance("GOST3411").digest(content.toByteArray()), "DigestValue");
	}

	private static byte[] decode(Element signature, String name) {
		// The MIME decoder ignores line breaks inside base64 text. Only the first element with the
		// given name is decoded.
		return Base64.getMimeDecoder().decode(
				signature.getElementsByTagNameNS(XMLSignature.XMLNS, name).item(0).getTextContent());
	}
}
