/*
 * Parses an XML document from a stream with external entities and external DTD loading switched
 * off, then signs the whole document with an enveloped signature: one reference with URI "" and
 * the enveloped transform, and exclusive canonicalization of SignedInfo. The digest and signature
 * algorithm URIs, the private key and the certificate all come from the shared KeyStoreBean, so it
 * must be loaded before either signDoc is called. The ds:Signature element goes in as the last
 * child of the root, and the document is serialised to a string. The file overload writes that
 * string as UTF-8 bytes.
 */
package com.garnenor.sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.CryptoPro.JCPxml.dsig.internal.dom.XMLDSigRI;

/**
 * Подпись всего XML-документа ключом из KeyStoreBean:
 * подпись ГОСТ добавляется в корневой элемент документа.
 */
public class XMLSignDoc {
	private static XMLSignDoc instance;

	/**
	 * The shared instance is created lazily on the first call. The class keeps no state of its
	 * own, so instances made with new, as the panel test does, sign the same way.
	 */
	public static XMLSignDoc getInstance() {
		if (instance == null)
			instance = new XMLSignDoc();
		return instance;
	}

	/**
	 * Подписывает документ и записывает его в файл.
	 * @param source исходный документ
	 * @param signDoc файл подписанного документа
	 * @throws Exception ошибки разбора или подписи
	 */
	public void signDoc(InputStream source, File signDoc) throws Exception {
		// Opening the stream creates or truncates the target file before signing starts.
		FileOutputStream os = new FileOutputStream(signDoc);
		os.write(signDoc(source).getBytes("UTF-8"));
		os.close();
	}

	/**
	 * Подписывает документ.
	 * @param source исходный документ
	 * @return подписанный документ
	 * @throws Exception ошибки разбора или подписи
	 */
	public String signDoc(InputStream source) throws Exception {
		KeyStoreBean ksb = KeyStoreBean.getInstance();
		// The factory is taken from this XMLDSigRI provider instance, not looked up among the
		// registered providers, so the DOM implementation does not depend on provider order.
		XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XML signature API works on namespaced DOM nodes, so the parser must be
		// namespace-aware.
		dbf.setNamespaceAware(true);
		// These three features stop the parser from reading external entities or an external DTD
		// named in the document.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(source);

		// URI "" selects the whole document. The enveloped transform takes the Signature element
		// out before digesting, because that element is placed inside the very document being
		// digested.
		Reference ref = sigFactory.newReference("", sigFactory.newDigestMethod(ksb.digestMethod, null),
				Collections.singletonList(sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		// SignedInfo is canonicalized with exclusive C14N without comments and signed with
		// ksb.signMethod. SignatureAssert checks it with the same canonicalization.
		SignedInfo signedInfo = sigFactory.newSignedInfo(
				sigFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				sigFactory.newSignatureMethod(ksb.signMethod, null),
				Collections.singletonList(ref));

		// Включаем в подпись сертификат в виде X509Data
		KeyInfoFactory kif = sigFactory.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(ksb.getCertificate()))));

		// The signature is appended under the root element and computed with the key that
		// KeyStoreBean holds.
		DOMSignContext dsc = new DOMSignContext(ksb.getPrivateKey(), doc.getDocumentElement());
		// Signature elements get the "ds:" prefix instead of a default namespace declaration.
		dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		sigFactory.newXMLSignature(signedInfo, keyInfo).sign(dsc);

		StringWriter writer = new StringWriter();
		// A default identity transformer serialises the whole signed DOM.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
