package com.garnenor.sign;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import ru.CryptoPro.JCPxml.xmldsig.JCPXMLDSigInit;

public class KeyStoreBean {

    String  KeyPairAlgorithm    = "GOST3410";
    String certName = "CN=newCert, O=CryptoPro, C=RU";

    String signMethod =
        "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    String digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";


    KeyStore imageStore = null;
    private Certificate certificate;
    private PrivateKey privateKey;

    private static KeyStoreBean instance;


    protected KeyStoreBean() {}


    public static synchronized KeyStoreBean getInstance() {
        if (instance == null) {
            instance = new KeyStoreBean();
        }
        return instance;
    }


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
