// Стенд sun.misc.BASE64Encoder из JDK 8: передаёт работу MIME-кодировщику java.util.Base64.
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
	public String encode(byte[] data) {
		// Lines break with CRLF here; JDK 8 used the system separator.
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
