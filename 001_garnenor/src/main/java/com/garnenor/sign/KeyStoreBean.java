/*
 * Loads a signing key and its certificate once and keeps them in one shared instance that the rest
 * of the program reads through the getters. Either init overload gets the instance, opens the key
 * store of the given type, reads the private key and certificate stored under the same alias, then
 * calls the XML signature library's init. Callers pass "HDImageStore" as the store type.
 */
package com.garnenor.sign;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;

/**
 * Загружает хранилище ключей и сертификатов.
 */
public class KeyStoreBean  {
	/**
	 * Created lazily by getInstance; both init overloads fill this one object.
	 */
	private static KeyStoreBean instance;
	
	String KeyPairAlgorithm = "GOST3410";
	//Значение параметра, задающего формируемые данные. 
	String certName = "CN=newCert, O=CryptoPro, C=RU";

	String signMethod="http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411"; 
	String digestMethod="http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	
	KeyStore imageStore;
	private Certificate certificate;
	private PrivateKey privateKey;

	protected KeyStoreBean() {
		super();
	}
	/**
	 * Инстанс.
	 * @return экземпляр класса
	 */
	public static synchronized KeyStoreBean getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if ( instance == null) instance = new KeyStoreBean();
		return instance;
	}
	
	
	/**
	 * Инициализация считывания ключей.
	 * @param imageStoreName
	 * @param keyStoreName
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static synchronized KeyStoreBean init(String imageStoreName,
			String keyStoreName, String password) throws Exception {
		System.out.println("init");
		KeyStoreBean ksb = KeyStoreBean.getInstance();
		System.out.println("instance.imageStore");
    	// Once a store is loaded, later calls skip all loading and return the existing instance,
    	// ignoring a different alias or password.
    	if (ksb.imageStore == null) {
			System.out.println("Инициализация хранилиша "+imageStoreName);	
			ksb.imageStore = KeyStore.getInstance(imageStoreName);

			System.out.println("Загрузка хранилиша "+imageStoreName);
			ksb.imageStore.load(null, null);
			System.out.println("Загрузка ключей");
			
			// getKey returns null when the alias has no key entry; that case ends init with an
			// exception.
			ksb.privateKey = (PrivateKey) ksb.imageStore.getKey(keyStoreName, password.toCharArray());
			if (ksb.privateKey == null) throw new Exception("Не найден закрытый ключ");

			System.out.println("Загрузка сертификата");
			// Null if the alias has no certificate; no check is made here.
			ksb.certificate = ksb.imageStore.getCertificate(keyStoreName);

			System.out.println("инициализация подписи");
			JCPXMLDSigInit.init();
		}
		return ksb;
	}

	/**
	 * Unlike the String overload, this one reloads the store and overwrites all fields on every
	 * call and does not reject a null key.
	 */
	public static synchronized KeyStoreBean init(String imageStoreName, String keyStoreName, char[] password) throws Exception {
		KeyStoreBean instance = getInstance();
		instance.imageStore = KeyStore.getInstance(imageStoreName);
		instance.imageStore.load(null, null);
		instance.privateKey = (PrivateKey) instance.imageStore.getKey(keyStoreName, password);
		instance.certificate = instance.imageStore.getCertificate(keyStoreName);

		JCPXMLDSigInit.init ();

		return instance;
	}

	public KeyStore getImageStore() {
		return imageStore;
	}

	public void setImageStore(KeyStore imageStore) {
		this.imageStore = imageStore;
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
