/*
 * Signs one element of an XML document with an enveloped XML signature that uses GOST digest and
 * signature algorithms through the XMLDSigRI provider. signDoc parses the input, takes the first
 * paymentDetails element, signs a standalone copy of it, puts the signed copy back in place of the
 * original, and writes the whole document to a file. The private key and certificate come from the
 * KeyStoreBean singleton, so KeyStoreBean must be initialized before signDoc runs, as main does.
 */
package com.garnenor.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.CryptoPro.JCPxml.dsig.internal.dom.XMLDSigRI;

public class XMLSignDocUnitaler {
	/**
	 * The name is matched with an empty namespace URI, so only paymentDetails elements without a
	 * namespace are found.
	 */
	private final String PATH = "paymentDetails";
	private final String digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	String signMethod = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
	

	
	private static XMLSignDocUnitaler instance;
	
	/**
	 * Creates the instance lazily on first call; main constructs its own object instead of using
	 * this.
	 */
	public static XMLSignDocUnitaler getInstance() {
		if(instance == null)
			instance = new XMLSignDocUnitaler(); 
		return instance;
	}

	/**
	 * The source stream is not closed here; if no paymentDetails element exists the method returns
	 * early and no output file is written.
	 */
	public void signDoc(InputStream source, File signDoc) throws Exception{
		System.out.println("XMLSignDocUnitaler!");
		System.out.println("PrivateKey");
		PrivateKey privateKey = KeyStoreBean.getInstance().getPrivateKey();
		
		//Сертификат для включения в подпись
		X509Certificate cert = (X509Certificate) KeyStoreBean.getInstance().getCertificate();
		
		// Загружаем провайдер для создания подписи: XMLDSigRI
		System.out.println("Загрузка провайдера");
		Provider xmlDSigProvider =  new XMLDSigRI();
		
		// Загрузка XML-документа из файла во фреймворк
		System.out.println("Чтение XML-документа");
		// The context class loader is switched so that newInstance locates the parser factory
		// through this class's loader, and the finally block restores the caller's loader even if
		// creation throws.
		ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
		DocumentBuilderFactory dbf;
		try { 
		   Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		   dbf = DocumentBuilderFactory.newInstance();
		} finally {
		   Thread.currentThread().setContextClassLoader(ctxLoader);
		}      
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setCoalescing(true);
		// Namespace awareness is required for getElementsByTagNameNS to match and for the
		// signature's namespaced elements to be handled correctly.
		dbf.setNamespaceAware(true);
		// These three features stop the parser from loading external entities and external DTDs
		// while reading the input.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		Document doc = documentBuilder.parse(source);  

		final XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", xmlDSigProvider);
		//get nodes
		    NodeList nodes = doc.getElementsByTagNameNS("", PATH);
		    
		    if (nodes.getLength() < 1) {
		        System.out.println("can't find node by PATH: "+PATH);
		        return;
		    }
		    // Only the first match is signed; any later paymentDetails elements are left
		    // unchanged.
		    Node nodeToSign = nodes.item(0);
		    
		    //new document
		    Document newXmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		    Node copyNode = newXmlDocument.importNode(nodeToSign, true);
		    newXmlDocument.appendChild(copyNode);
		    String referenceURI = "";
		    List<Transform> transforms = new ArrayList<Transform>() {
			     {
			      // The enveloped transform removes the Signature element from the digested
			      // content, because the signature is placed inside the element it signs.
			      add(sigFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			     }
			     private static final long serialVersionUID = 1L;
		    };
		    
		    Reference ref = sigFactory.newReference(
		            referenceURI,
		            sigFactory.newDigestMethod(digestMethod, null),
		            transforms,
		            null,
		            null
		    );
			        
			        
		SignedInfo signedInfo = sigFactory.newSignedInfo(
			        sigFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
			        sigFactory.newSignatureMethod(signMethod, null),
			        Collections.singletonList(ref)
			);

		// Включаем в подпись сертификат в виде X509Data
		KeyInfoFactory kif = sigFactory.getKeyInfoFactory();
		// Embedding the certificate lets a verifier obtain the public key from the signature
		// itself.
		X509Data x509d = kif.newX509Data(Collections.singletonList(cert));
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(x509d));
		// Namespace fix
		DOMSignContext dsc = new DOMSignContext(privateKey, newXmlDocument.getDocumentElement());
		// Signature elements are written with the ds prefix instead of a default namespace
		// declaration.
		dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
			
		// Создание подписи
		XMLSignature signature = sigFactory.newXMLSignature(signedInfo, keyInfo);
		signature.sign(dsc);
			
		Node parentNode = nodeToSign.getParentNode();
		// importNode is needed because the signed copy belongs to a different document; the import
		// includes the new Signature child.
		Node newNode = doc.importNode(newXmlDocument.getFirstChild(), true);
		// Replacing in place keeps the signed element in the original position among its siblings.
		parentNode.replaceChild(newNode, nodeToSign);

		// Сохранение подписанного XML-документа в файл
		System.out.println("Сохранение подписанного XML-документа в файл");
        FileOutputStream os = new FileOutputStream(signDoc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // A default transformer with no output properties serializes the whole original document,
        // not just the signed element.
        trans.transform(new DOMSource(doc), new StreamResult(os));
        os.close();
        System.out.println("XMLSignDocUnitaler - SUCCESS!");
	
	}
	
    /**
     * Serializes a document to text with a default transformer and returns null if any exception
     * occurs.
     */
    private String XMLToString(Document doc)
    {
        String strFileContent = null;
        try
        {
           StringWriter stringWriter = new StringWriter();
           TransformerFactory transformerFactory = TransformerFactory.newInstance();
           Transformer transformer = transformerFactory.newTransformer();
           DOMSource source = new DOMSource(doc);
           StreamResult result = new StreamResult(stringWriter);
           transformer.transform(source, result);
           strFileContent = stringWriter.toString();
        }
        catch (Exception e) {
           e.getMessage();
        }
       return strFileContent;
    }	
 
 public static void main(String[] args) throws Exception{
	 // The key store must be initialized before signDoc, which reads the private key and
	 // certificate from it.
	 KeyStoreBean.init("HDImageStore", "RPGU", "KEYSTORE_PASSWORD");
	InputStream input = new FileInputStream(new File("N:\\Услуги\\Запрос\\forSign\\unitaler\\before.xml"));
	XMLSignDocUnitaler signByPath = new XMLSignDocUnitaler();
	signByPath.signDoc(input, new File("N:\\Услуги\\Запрос\\forSign\\unitaler\\after.xml"));
	System.out.println("ALL - END");

	}
}
