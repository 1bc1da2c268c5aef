// Стенд провайдера КриптоПро JCP (коммерческий, ни один репозиторий его не раздаёт).
// Хранилище HDImageStore и подпись ГОСТ Р 34.10-2001; математику ГОСТ выполняет BouncyCastle.
package ru.CryptoPro.JCP;

import java.security.Provider;

public class JCP extends Provider {
	private static final long serialVersionUID = 1L;

	public JCP() {
		super("JCP", "1.0", "Стенд КриптоПро JCP");
		put("KeyStore.HDImageStore", "ru.CryptoPro.JCP.KeyStore.HDImageStore");
		put("Signature.GOST3411withGOST3410EL", "org.bouncycastle.jcajce.provider.asymmetric.ecgost.SignatureSpi");
	}
}
