package com.garnenor.sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import ru.CryptoPro.JCP.KeyStore.KeyStoreConfig;

/**
 * Класс содержит методы для работы с хранилищами ключей КриптоПро JCP
 */
public class JCPProcessor
{
    /** Хранит ключи котейнера */
    private static KeyStore store = null;
    /** Хранит имя контейнера */
    private static String storeName = null;
    /** Хранит ключ контейнера */
    private static Key key = null;
    /** Хранит алиас ключа */
    private static String alias = null;
    /** Хранит пароль ключа */
    private static char[] keyPass = null;

    /**
     * Проверяет наличие КриптоПРО как криптопровайдера
     * @return - true - если КриптоПРО  зарегистрирован, иначе false
     */
    protected static boolean checkJCP () {
        // Matches only a provider registered under the exact, case-sensitive name "JCP"; other
        // providers offering GOST algorithms do not count.
        boolean ret = false;

        Provider provs[] = Security.getProviders();

        for (int i = 0; i < provs.length; i++)
            if ("JCP".equals(provs[i].getName())) {
                ret = true;
                break;
            }

        return ret;
    }


    /**
     * Проверяет работоспособность КриптоПРО
     * @return - true - если КриптоПРО работоспособен
     */
    protected static boolean checkJCPwork () {
        // Only a missing algorithm yields false; any other failure from the provider lookup
        // propagates to the caller.
        boolean ret = false;
        try
        {
            // The Signature instance is requested only to prove the GOST algorithm resolves and is
            // then discarded.
            Signature.getInstance("GOST3411withGOST3410EL");
            ret = true;
        }
        catch ( NoSuchAlgorithmException e ) {}

        return ret;
    }


    /**
     * Сохраняет имя хранилища
     * @param keyStoreName - имя хранилища
     */
    protected static void setKeyStoreName (String keyStoreName) {storeName = keyStoreName;}


    /**
     * Отдает имя хранилища
     * @return - имя хранилища
     */
    protected static String getKeyStoreName () {return storeName;}


    /**
     * Сохраняет алиас контейнера
     * @param keyAlias - алиас контейнера
     */
    protected static void setKeyAlias (String keyAlias) {alias = keyAlias;}


    /**
     * Отдает алиас контейнера
     * @return - алиас контейнера
     */
    protected static String getKeyAlias () {return alias;}


    /**
     * Сохраняет пароль закрытого ключа контейнера
     * @param password - пароль
     */
    protected static void setKeyPassword (char[] password) {keyPass = password;}


    /**
     * Возвращает список имен типов KeyStore, сообщеных в стандартной JCP конфигурации
     * @return - список хранилищ
     */
    protected static String[] getStores () {
        // Copies the configured names into an array in the same order, so index i of the result is
        // element i of the list.
        List<String> strs = KeyStoreConfig.getNames();
        String[] stores = new String[strs.size()];
        for (int i=0; i<strs.size(); i++) stores[i] = strs.get(i);

        return stores;
    }


    /**
     * Возвращает список имен типов KeyStore, сообщеных в стандартной JCP конфигурации
     * @return - список хранилищ
     */
    protected static List<String> getStoresList () {
        // Returns the list exactly as KeyStoreConfig gives it, without copying it here.
        List<String> strs = KeyStoreConfig.getNames();

        return strs;
    }


    /**
     * Отдает в консоль трассировку исключения без его вывалки
     * @param e - исключение
     */
    private static void printException (Exception e) {
        // The trace is buffered and written to standard output, so the exception never reaches the
        // caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        e.printStackTrace(ps);
        System.out.println(new String(out.toByteArray()));
    }


    /**
     * Отдает алисы всех контейнеров, существующих в хранилище
     * @param storeName - имя хранилища
     * @return - aliases
     */
    protected static Enumeration getAliases (String storeName) {
        Enumeration aliases = null;
        try
        {
            // The static store is replaced on every call, before loading, so readKey later works
            // with the store from the most recent call.
            KeyStore ks = KeyStore.getInstance(storeName);
            store = ks;
            if (ks != null) {
                // Null stream and null password load the store without a file or password.
                ks.load(null,null);
                aliases = ks.aliases();
            }
        }
        catch ( KeyStoreException e )             {printException(e);}
        catch ( NoSuchAlgorithmException e )      {printException(e);}
        catch ( IOException e )                   {printException(e);}
        catch ( CertificateException e )          {printException(e);}

        // Null means the store could not be opened or loaded; the error has already been printed.
        return  aliases;
    }


    /**
     * Отдает информацию об ИД сертификата
     * @param storeName - имя хранилища
     * @param alias - алиас контейнера
     * @return - информация об ИД
     */
    protected static String getCertInfo (String storeName, String alias) {
        KeyStore ks = null;

        try
        {
            // Opens a separate KeyStore instance and leaves the static store untouched.
            ks = KeyStore.getInstance(storeName);
            if (ks != null) { ks.load(null,null);}
        }
        catch ( KeyStoreException e )        {printException(e);}
        catch ( NoSuchAlgorithmException e ) {printException(e);}
        catch ( IOException e )              {printException(e);}
        catch ( CertificateException e )     {printException(e);}

        X509Certificate cert = null;
        String result = "";

        try
        {
            cert = (X509Certificate) ks.getCertificate(alias);
            String certInfo = cert.getSubjectDN().getName();
            BigInteger serialNumber = cert.getSerialNumber();
            // The search for ", " starts at "CN=", so only the first separator after the CN is
            // used.
            int cnStart = certInfo.indexOf("CN=");
            int cnEnd = certInfo.indexOf(", ", cnStart);
            // CN может стоять последним в имени
            if (cnEnd < 0) cnEnd = certInfo.length();
            // For subject "CN=Test User, O=Org" and serial 255 the result is "Test User - 255";
            // the serial is printed in decimal.
            result = certInfo.substring(cnStart+3, cnEnd) + " - " + serialNumber.toString();
        }
        catch ( KeyStoreException e )             {printException(e);}

        return result;
    }


    /**
     * Get private key from store
     * @return - true if success.
     */
    protected static boolean readKey () {
        boolean ret = false;

        try
        {
            // Needs getAliases to have set the store, plus setKeyAlias and setKeyPassword
            // beforehand.
            key = store.getKey(alias, keyPass);
            ret = true;
        }
        catch ( NoSuchAlgorithmException e )    {printException(e);}
        catch ( UnrecoverableKeyException e )   {printException(e);}
        catch ( KeyStoreException e ) {printException(e);}

        return ret;
    }


    /**
     * Обнуляет все значения сохраненные этим классом
     */
    protected static void cleanAll () {
        // Drops only the stored references.
        store = null;
        storeName = null;
        key = null;
        alias = null;
        keyPass = null;
    }
}
