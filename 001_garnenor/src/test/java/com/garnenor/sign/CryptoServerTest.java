/*
 * Starts CryptoServer.main on daemon threads, each on a free loopback port, and talks to it over a
 * plain socket in its framing: four hex digits for the header byte length, CRLF-separated
 * key=value header lines, then contentLength bytes of body. Replies come back in the same shape.
 * @BeforeAll starts one shared service with container RPGU and journal 1, and most tests use it.
 * Other tests start their own service, and because CryptoServer.instance is static, they save it
 * and restore it. Local HttpServer or HttpsServer instances play the external SOAP service and
 * record the query, the SoapAction header and the body they receive. SignatureAssert checks every
 * signed result.
 */
package com.garnenor.sign;

import static com.garnenor.sign.SignatureAssert.assertSigned;
import static com.garnenor.sign.SignatureAssert.parse;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Сервис CryptoServer/CryptoClient через сокет в его формате обмена,
 * с контейнерами stubs/HDImageStore.jks (RPGU / KEYSTORE_PASSWORD).
 */
class CryptoServerTest {
	/**
	 * The default namespace and the Cyrillic text test both namespace preservation and byte-based
	 * framing: contentLength counts UTF-8 bytes, and "Привет" is 12 bytes, not 6 characters.
	 */
	static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc xmlns=\"urn:test\"><a>Привет</a></doc>";
	/**
	 * Only paymentDetails should receive a signature. The header element must come back unchanged.
	 */
	static final String UNITALER = "<request><header>h</header><paymentDetails><sum>100</sum></paymentDetails></request>";
	/**
	 * The journal tests look for dump files in this directory.
	 */
	static final File TMP = new File(System.getProperty("java.io.tmpdir"));

	/** Сервис с контейнером RPGU и журналом 1. */
	static int port;

	@BeforeAll
	static void startService() throws Exception {
		// The arguments are the container, its password and journal type "1". start puts the port
		// in front of them.
		port = start("RPGU", "KEYSTORE_PASSWORD", "1");
	}

	/** Запускает CryptoServer.main на свободном порту и ждёт окончания инициализации. */
	static int start(String... args) throws Exception {
		int free;
		// Binding port 0 lets the OS pick a free port. The probe socket is closed again so
		// CryptoServer can bind that port when it is passed as the first argument.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			free = probe.getLocalPort();
		}
		String[] full = new String[args.length + 1];
		full[0] = String.valueOf(free);
		System.arraycopy(args, 0, full, 1, args.length);
		// The current instance and System.out are captured before starting, so await can tell when
		// this server has finished setting up.
		CryptoServer before = CryptoServer.instance;
		PrintStream out = System.out;
		// main runs on its own thread so the test can continue while the server serves. As a
		// daemon thread it does not keep the JVM alive after the tests.
		Thread main = new Thread(() -> {
			try {
				CryptoServer.main(full);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		main.setDaemon(true);
		main.start();
		// журнал назначается последним, перед приёмом соединений
		await(() -> full.length == 4 ? System.out != out : CryptoServer.instance != before);
		return free;
	}

	/**
	 * Checks the condition before each 10 ms sleep, so a condition that already holds returns at
	 * once. After 10 seconds it fails with "не дождались".
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "не дождались");
			Thread.sleep(10);
		}
	}

	/** Запрос: 4 hex-цифры длины заголовка, строки ключ=значение, тело; ответ в том же виде (тело под ключом body). */
	static Map<String, String> call(int port, String header, String body) throws Exception {
		// A null body sends no body and no contentLength line. An empty string still adds
		// contentLength=0.
		byte[] content = body == null ? new byte[0] : body.getBytes(UTF_8);
		if (body != null)
			header += "contentLength=" + content.length + "\r\n";
		byte[] head = header.getBytes(UTF_8);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			// The header length is written as four lowercase hex digits. For example,
			// "command=sign\r\n" is 14 bytes and becomes "000e". Headers above 65535 bytes would
			// need more digits than this framing allows.
			request.write(String.format("%04x", head.length).getBytes(UTF_8));
			request.write(head);
			request.write(content);
			socket.getOutputStream().write(request.toByteArray());

			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] b = new byte[4];
			in.readFully(b);
			// readFully blocks until every byte arrives, or throws EOFException if the server
			// closes early.
			b = new byte[Integer.parseInt(new String(b, UTF_8), 16)];
			in.readFully(b);
			Map<String, String> answer = new HashMap<String, String>();
			// Each reply line must contain '='. It is split at the first '=', so a value may
			// itself contain '='.
			for (String line : new String(b, UTF_8).split("\r\n")) {
				int i = line.indexOf('=');
				answer.put(line.substring(0, i), line.substring(i + 1));
			}
			// If the reply has no contentLength, no body is read and "body" becomes "".
			b = new byte[Integer.parseInt(answer.getOrDefault("contentLength", "0"))];
			in.readFully(b);
			// A header key named body would be overwritten here.
			answer.put("body", new String(b, UTF_8));
			return answer;
		}
	}

	/** Внешний SOAP-сервис: запоминает SoapAction и тело запроса, отвечает кодом status. */
	static HttpServer service(int status, Map<String, String> seen) throws Exception {
		// Port 0 on loopback lets the OS choose. url reads the chosen port back.
		return service(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), status, seen);
	}

	static HttpServer service(HttpServer http, int status, Map<String, String> seen) {
		// The context "/" matches any path. The handler records the query (null when there is
		// none), the SoapAction header (null when absent) and the body, then always answers
		// "<reply>Ответ</reply>" with the given status and its byte length.
		http.createContext("/", exchange -> {
			seen.put("query", exchange.getRequestURI().getQuery());
			seen.put("soapAction", exchange.getRequestHeaders().getFirst("SoapAction"));
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] reply = "<reply>Ответ</reply>".getBytes(UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
		return http;
	}

	static String url(HttpServer http) {
		return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + "/service";
	}

	@Test
	void signsDocumentFromBodyAndFromFile() throws Exception {
		// Code "0" is the success answer. The body carries the signed document.
		Map<String, String> answer = call(port, "command=sign\r\n", DOC);
		assertEquals("0", answer.get("code"));
		assertSigned(parse(answer.get("body")));

		File source = File.createTempFile("source", ".xml");
		File result = File.createTempFile("result", ".xml");
		Files.write(source.toPath(), DOC.getBytes(UTF_8));
		// File mode sends no body, only the source and result paths in the header. The reply body
		// still carries the signed document.
		answer = call(port, "command=sign\r\nsource=" + source + "\r\nresult=" + result + "\r\n", null);
		assertEquals("0", answer.get("code"));
		Document doc = parse(answer.get("body"));
		// The first child of the root is <a>, so this checks that the Cyrillic text survived the
		// file round trip and the framing.
		assertEquals("Привет", doc.getDocumentElement().getFirstChild().getTextContent());
		assertSigned(doc);
	}

	@Test
	void unitalerSignsOnlyPaymentDetails() throws Exception {
		Map<String, String> answer = call(port, "command=sign\r\nsignUnitaler=1\r\n", UNITALER);
		assertEquals("0", answer.get("code"));
		Document doc = parse(answer.get("body"));
		assertEquals("h", doc.getElementsByTagName("header").item(0).getTextContent());
		Element details = (Element) doc.getElementsByTagName("paymentDetails").item(0);
		// assertSigned expects the Signature under the root and a digest over the whole document.
		// So paymentDetails is imported as the root of a fresh document, which then matches what
		// was signed.
		Document signed = parse("<x/>");
		signed.replaceChild(signed.importNode(details, true), signed.getDocumentElement());
		assertSigned(signed);

		// без paymentDetails документ не подписывается, ответ пустой
		answer = call(port, "command=sign\r\nsignUnitaler=1\r\n", DOC);
		assertEquals("0", answer.get("code"));
		assertEquals("", answer.get("body"));
	}

	@Test
	void startArgumentsDecideSigning() throws Exception {
		// Started with no arguments at all, main must reject the call with this message.
		Exception e = assertThrows(Exception.class, () -> CryptoServer.main(new String[0]));
		assertEquals("Не достаточно параметров для запуска", e.getMessage());

		// start() replaces CryptoServer.instance. The shared one is put back in finally so later
		// tests and await see it.
		CryptoServer signing = CryptoServer.instance;
		try {
			// With only the port and no container, signing is refused with code "2" and the error
			// text.
			Map<String, String> answer = call(start(), "command=sign\r\n", DOC);
			assertEquals("2", answer.get("code"));
			assertEquals("Криптопровайдер не инициализирован", answer.get("error"));

			// без типа журнала контейнер загружается и сервис подписывает
			answer = call(start("RPGU", "KEYSTORE_PASSWORD"), "command=sign\r\n", DOC);
			assertEquals("0", answer.get("code"));
			assertSigned(parse(answer.get("body")));
		} finally {
			CryptoServer.instance = signing;
		}
	}

	@Test
	void remoteRunSignsForwardsAndReturnsReply() throws Exception {
		Map<String, String> seen = new HashMap<String, String>();
		HttpServer http = service(200, seen);
		try {
			// sign=1 asks the server to sign before forwarding. The "?wsdl=1" suffix must reach
			// the service as the query "wsdl=1", and the service reply must return as the body
			// unchanged.
			Map<String, String> answer = call(port, "command=remoteRun\r\nsign=1\r\nurl=" + url(http)
					+ "?wsdl=1\r\nsoapAction=urn:getStatus\r\ntimeout=5000\r\n", DOC);
			assertEquals("0", answer.get("code"));
			assertEquals("<reply>Ответ</reply>", answer.get("body"));
			assertEquals("wsdl=1", seen.get("query"));
			assertEquals("urn:getStatus", seen.get("soapAction"));
			assertSigned(parse(seen.get("body")));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void remoteRunReportsServiceError() throws Exception {
		Map<String, String> seen = new HashMap<String, String>();
		HttpServer http = service(500, seen);
		try {
			// пустое значение timeout - время ожидания по умолчанию
			Map<String, String> answer = call(port, "command=remoteRun\r\nurl=" + url(http) + "\r\ntimeout=\r\n", DOC);
			// The HTTP status is appended to the error text. Without sign=1 the body is forwarded
			// unchanged, and a missing soapAction arrives as an empty SoapAction header.
			assertEquals("2", answer.get("code"));
			assertEquals("Ошибка связи с внешним сервисом.500", answer.get("error"));
			assertEquals(DOC, seen.get("body"));
			assertEquals("", seen.get("soapAction"));
			// тело ответа - трассировка целиком, до потока обработчика
			assertTrue(answer.get("body").startsWith("java.lang.Exception: Ошибка связи с внешним сервисом.500"));
			assertTrue(answer.get("body").contains("java.lang.Thread.run"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void remoteRunChecksHttpsCertificate() throws Exception {
		// The same PKCS12 file, password "changeit", serves first as the server's key store and
		// later as the trust store.
		String store = new File(CryptoServerTest.class.getResource("/localhost.p12").toURI()).getPath();
		KeyStore keys = KeyStore.getInstance(new File(store), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null trust managers and null randomness makes the context use the defaults.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		Map<String, String> seen = new HashMap<String, String>();
		service(https, 200, seen);
		String header = "command=remoteRun\r\nurl=" + url(https) + "\r\n";
		try {
			// сертификат сервиса не из хранилища доверенных - связь не устанавливается
			assertEquals("2", call(port, header, DOC).get("code"));
			// A null body means the handler never ran, so no request got through.
			assertEquals(null, seen.get("body"));

			// The standard javax.net.ssl properties make the same file the trust store, and the
			// next call must then succeed. The properties are cleared in finally so other tests
			// use the default trust.
			System.setProperty("javax.net.ssl.trustStore", store);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			Map<String, String> answer = call(port, header, DOC);
			assertEquals("0", answer.get("code"));
			assertEquals("<reply>Ответ</reply>", answer.get("body"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.stop(0);
		}
	}

	@Test
	void journalZeroWritesNewTempDump() throws Exception {
		// Starting with a journal type replaces System.out, so it is restored after the call.
		PrintStream out = System.out;
		// Snapshot of the temp directory's names. The new dump is the one name matching
		// smev<digits>.dump that is not in it, and exactly one must appear.
		List<String> before = Arrays.asList(TMP.list());
		try {
			assertEquals("0", call(start("RPGU", "KEYSTORE_PASSWORD", "0"), "command=sign\r\n", DOC).get("code"));
		} finally {
			System.setOut(out);
		}
		File[] dumps = TMP.listFiles((dir, name) -> name.matches("smev\\d+\\.dump") && !before.contains(name));
		assertEquals(1, dumps.length);
		String journal = Files.readString(dumps[0].toPath());
		dumps[0].delete();
		assertTrue(journal.contains("Command=sign"));
	}

	@Test
	void journalOneWritesSmevDumpAndKeepsTempFiles() throws Exception {
		File dump = new File(TMP, "smev.dump");
		// createNewFile returns true only if smev.dump did not exist before, so the test never
		// reads a leftover file. The file is deleted in finally.
		assertTrue(dump.createNewFile());
		try {
			call(port, "command=sign\r\n", DOC);
			// Once the journal shows "Exit", it must hold two "Delete query=" or "Delete
			// response=" lines. Each names a temp file that must still exist, since delete returns
			// true only for a file that is there, and the test removes it.
			await(() -> read(dump).contains("Exit"));
			Matcher kept = Pattern.compile("Delete (query|response)=(.*)").matcher(read(dump));
			for (int i = 0; i < 2; i++) {
				assertTrue(kept.find());
				File file = new File(kept.group(2).trim());
				assertTrue(file.delete(), file.getPath());
			}
		} finally {
			dump.delete();
		}
	}

	/**
	 * Any read failure gives "", so await keeps polling while the file is missing or unreadable.
	 */
	static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void consoleRemoteRunSignsAndSends() throws Exception {
		Map<String, String> seen = new HashMap<String, String>();
		HttpServer http = service(200, seen);
		InputStream in = System.in;
		// The Cyrillic file name checks that the client handles non-ASCII paths.
		File source = File.createTempFile("исходный", ".xml");
		Files.write(source.toPath(), DOC.getBytes(UTF_8));
		try {
			// Console input fed through System.in, one line each: "1", container, password,
			// service URL, source path and SOAP action.
			System.setIn(new ByteArrayInputStream(("1\nRPGU\nKEYSTORE_PASSWORD\n" + url(http) + "\n" + source
					+ "\nurn:console\n").getBytes(UTF_8)));
			CryptoClient.main(new String[0]);
		} finally {
			System.setIn(in);
			http.stop(0);
		}
		assertEquals("urn:console", seen.get("soapAction"));
		assertSigned(parse(seen.get("body")));
	}

	@Test
	void unitalerMainSignsBeforeIntoAfter() throws Exception {
		// Fixed absolute Windows paths that XMLSignDocUnitaler.main reads and writes. Files.write
		// does not create folders, so the folder must already exist.
		File before = new File("N:\\Услуги\\Запрос\\forSign\\unitaler\\before.xml");
		File after = new File("N:\\Услуги\\Запрос\\forSign\\unitaler\\after.xml");
		Files.write(before.toPath(), UNITALER.getBytes(UTF_8));
		try {
			XMLSignDocUnitaler.main(new String[0]);
			Document doc = parse(read(after));
			Element details = (Element) doc.getElementsByTagName("paymentDetails").item(0);
			// Exactly one Signature must sit inside paymentDetails.
			assertEquals(1, details.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		} finally {
			before.delete();
			after.delete();
		}
	}

	@Test
	void initWithUnknownContainerFails() throws Exception {
		KeyStoreBean ksb = KeyStoreBean.getInstance();
		// The singleton's store, key and certificate are saved and put back in finally, because
		// this test clears the store and init may change the rest, while later tests sign and
		// verify with them.
		KeyStore store = ksb.getImageStore();
		PrivateKey key = ksb.getPrivateKey();
		Certificate certificate = ksb.getCertificate();
		ksb.setImageStore(null);
		try {
			// An alias not present in HDImageStore must fail with "Не найден закрытый ключ".
			Exception e = assertThrows(Exception.class, () -> KeyStoreBean.init("HDImageStore", "unknown", "123456"));
			assertEquals("Не найден закрытый ключ", e.getMessage());
		} finally {
			ksb.setImageStore(store);
			ksb.setPrivateKey(key);
			ksb.setCertificate(certificate);
		}
	}
}
