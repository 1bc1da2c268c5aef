// Стенд фабрики XMLSignatureFactory "DOM" из КриптоПро JCP: передаёт все вызовы фабрике Apache Santuario
// и добавляет дайджест ГОСТ Р 34.11-94 и подпись ГОСТ Р 34.10-2001 (классы методов Santuario доступны только из этого пакета).
package org.apache.jcp.xml.dsig.internal.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class GostXMLSignatureFactory extends XMLSignatureFactory {
	static final String GOST_DIGEST = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	static final String GOST_SIGNATURE = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

	private final XMLSignatureFactory santuario = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

	@Override
	public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return GOST_DIGEST.equals(algorithm) ? new Gost3411(params) : santuario.newDigestMethod(algorithm, params);
	}

	@Override
	public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return GOST_SIGNATURE.equals(algorithm) ? new Gost3410(params) : santuario.newSignatureMethod(algorithm, params);
	}

	@Override
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
		return santuario.newXMLSignature(si, ki);
	}

	@Override
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
		return santuario.newXMLSignature(si, ki, objects, id, signatureValueId);
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm) {
		return santuario.newReference(uri, dm);
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
		return santuario.newReference(uri, dm, transforms, type, id);
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
			byte[] digestValue) {
		return santuario.newReference(uri, dm, transforms, type, id, digestValue);
	}

	@Override
	public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
			List transforms, String type, String id) {
		return santuario.newReference(uri, dm, appliedTransforms, result, transforms, type, id);
	}

	@Override
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
		return santuario.newSignedInfo(cm, sm, references);
	}

	@Override
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
		return santuario.newSignedInfo(cm, sm, references, id);
	}

	@Override
	public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
		return santuario.newXMLObject(content, id, mimeType, encoding);
	}

	@Override
	public Manifest newManifest(List references) {
		return santuario.newManifest(references);
	}

	@Override
	public Manifest newManifest(List references, String id) {
		return santuario.newManifest(references, id);
	}

	@Override
	public SignatureProperty newSignatureProperty(List content, String target, String id) {
		return santuario.newSignatureProperty(content, target, id);
	}

	@Override
	public SignatureProperties newSignatureProperties(List properties, String id) {
		return santuario.newSignatureProperties(properties, id);
	}

	@Override
	public Transform newTransform(String algorithm, TransformParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return santuario.newTransform(algorithm, params);
	}

	@Override
	public Transform newTransform(String algorithm, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return santuario.newTransform(algorithm, params);
	}

	@Override
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return santuario.newCanonicalizationMethod(algorithm, params);
	}

	@Override
	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return santuario.newCanonicalizationMethod(algorithm, params);
	}

	@Override
	public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
		return santuario.unmarshalXMLSignature(context);
	}

	@Override
	public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
		return santuario.unmarshalXMLSignature(xmlStructure);
	}

	@Override
	public boolean isFeatureSupported(String feature) {
		return santuario.isFeatureSupported(feature);
	}

	@Override
	public URIDereferencer getURIDereferencer() {
		return santuario.getURIDereferencer();
	}

	/** Дайджест ГОСТ Р 34.11-94 (MessageDigest GOST3411 от BouncyCastle). */
	static final class Gost3411 extends DOMDigestMethod {
		Gost3411(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			super(params);
		}

		@Override
		public String getAlgorithm() {
			return GOST_DIGEST;
		}

		@Override
		String getMessageDigestAlgorithm() {
			return "GOST3411";
		}
	}

	/** Подпись ГОСТ Р 34.10-2001 (Signature GOST3411withGOST3410EL провайдера JCP), значение без преобразований. */
	static final class Gost3410 extends DOMSignatureMethod {
		Gost3410(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			super(params);
		}

		@Override
		public String getAlgorithm() {
			return GOST_SIGNATURE;
		}

		@Override
		String getJCAAlgorithm() {
			return "GOST3411withGOST3410EL";
		}

		@Override
		Type getAlgorithmType() {
			return Type.ECDSA;
		}

		@Override
		byte[] postSignFormat(Key key, byte[] sig) {
			return sig;
		}

		@Override
		byte[] preVerifyFormat(Key key, byte[] sig) {
			return sig;
		}
	}
}
