// Стенд KeyStoreConfig из КриптоПро JCP: типы хранилищ KeyStore, которые предлагает установленный провайдер JCP.
package ru.CryptoPro.JCP.KeyStore;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public class KeyStoreConfig {
	public static List<String> getNames() {
		List<String> names = new ArrayList<String>();
		for (Provider.Service service : Security.getProvider("JCP").getServices())
			if (service.getType().equals("KeyStore"))
				names.add(service.getAlgorithm());
		return names;
	}
}
