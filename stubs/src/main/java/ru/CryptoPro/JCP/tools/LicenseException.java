// Стенд LicenseException из КриптоПро JCP: только тип исключения, у стенда своей лицензии нет.
package ru.CryptoPro.JCP.tools;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;
}
