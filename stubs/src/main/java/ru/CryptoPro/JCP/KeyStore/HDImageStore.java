// Стенд хранилища HDImageStore КриптоПро JCP: контейнеры (алиас = имя контейнера, у каждого ключа свой пароль)
// лежат в одном JKS-файле, заданном свойством hdimage.store (по умолчанию ~/HDImageStore.jks; нет файла - нет контейнеров).
package ru.CryptoPro.JCP.KeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class HDImageStore extends KeyStoreSpi {
	private KeyStore store;

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// The stream and password arguments are ignored, and the JKS file is loaded with a null
		// store password, so its integrity is not checked. The real HDImageStore instead reads its
		// key containers from folders on disk.
		File file = new File(System.getProperty("hdimage.store",
				new File(System.getProperty("user.home"), "HDImageStore.jks").getPath()));
		try {
			store = KeyStore.getInstance("JKS");
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
		if (!file.exists()) {
			store.load(null, null);
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, null);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return store.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate certificate = engineGetCertificate(alias);
		return certificate == null ? null : new Certificate[] { certificate };
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return engineGetCertificate(alias) != null;
	}

	@Override
	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		try {
			return store.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	// Стенд только читает контейнеры.
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}
}
