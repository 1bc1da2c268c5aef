package com.garnenor.sign;

import com.garnenor.logger.CheckRequestFormOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Обработчик подключения клиента крипто сервиса.
 * Может быть в 2 режимах: подпись, т.е. шлюз передаёт
 * файл для подписи в криптопровайдер и получает его обратно.
 * И режим полного управления, т.е. шлюз передаёт всё необходимое
 * для соединения с сервисом: URL, файл запроса, SOAPAction;
 * файл при необходимости подписывается и пересылается по URL.
 */
public class CryptoClient implements Runnable {
	private Socket client;
	/**
	 * Статус ответа полученный от сервиса.
	 */
	private int code;
	
	public CryptoClient(Socket client) {
		super();
		this.client = client;
	}

	/**
	 * Читаем заголовок: 4 шестнадцатеричных символа длины,
	 * затем строки вида ключ=значение.
	 * @param in
	 * @return параметры.
	 * @throws IOException
	 */
	public HashMap<String, String> getParams(InputStream in) throws IOException {
		// The header starts with 4 ASCII hex digits giving the byte length of the key=value block.
		// For example, "001a" means 26 bytes, and the largest is "ffff" = 65535.
		byte[] b = new byte[4];				
		System.out.println("read count");
		in.read(b);
		String len = new String(b);
		System.out.println("parseInt="+len);
		// Text that is not hex throws NumberFormatException, which run() sends back as an error
		// header.
		int count = Integer.parseInt(len, 16);
		System.out.println("Count="+String.valueOf(count));
		
		b = new byte[count];
		in.read(b);
		
		System.out.println("Header="+new String(b));
		
		InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(b));
		BufferedReader br = new BufferedReader(isr);
		HashMap<String, String> params = new HashMap<String, String>();
		String line = null;
		String []pair = null;
		while(br.ready()) {
			line = br.readLine();
			System.out.println(line);
			pair = line.split("=", 2);
			params.put(pair[0], pair[1]);
		}
		return params;
	}

	
	/**
	 * Подпись документа
	 * @param props параметры подписи: при наличии signUnitaler
	 * подпись в формате Unitaler
	 * @param source
	 * @param result
	 * @throws Exception
	 */
	public void sign(HashMap<String, String> props, File source, File result) throws Exception {
		//прочитали файл
		InputStream is = new FileInputStream(source);
		
		// Only the presence of signUnitaler matters, not its value. With null props the standard
		// signer is used.
		boolean isUnitaler = props!=null ? props.containsKey("signUnitaler") : false;
		// обработаем.
		if( isUnitaler ) {
			XMLSignDocUnitaler.getInstance().signDoc(is, result);
		} else {
			XMLSignDoc.getInstance().signDoc(is, result);
		}
		is.close();
	}
	
	/*
	 * Проверка сертификата сервера https по хранилищу доверенных сертификатов Java
	 * (javax.net.ssl.trustStore).
	 */
	private void initTrusted() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM default trust store.
		tmf.init((KeyStore) null);
		final X509TrustManager trusted = (X509TrustManager) tmf.getTrustManagers()[0];
		// Create a trust manager that validates server certificate chains with the default one
		TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
		        public X509Certificate[] getAcceptedIssuers() {
		            return null;
		        }

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					trusted.checkServerTrusted(chain, authType);
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}
		    }
		};

		// Install the trust manager
		SSLContext sc =  SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, new SecureRandom());
		// This replaces the default factory for every later HttpsURLConnection in the JVM, not
		// only this one.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());		
	}
	
	/**
	 * Пересылка и получение документов.
	 * команда remoteRun
	 * Заданый source файл посылается на URL и ответ получаем в 
	 * result файле.
	 * <ul>
	 * <li>timeout  время ожидания соединения и чтения (по умолчанию 60000).</li>
	 * <li>sign - если этот параметр указан, то файл сначала подписывается, 
	 * потом пересылаем. </li> 
	 * </ul>
	 * @param props параметры соединения
	 * @param source файл отправки
	 * @param result файл результата
	 * @throws Exception ошибки подписи или передачи
	 */
	public void remoteRun(HashMap<String, String> props, File source, File result) throws Exception {
		//если разрешена подпись и разрешено подписывать
		boolean isSign = CryptoServer.instance == null || CryptoServer.instance.isSignMode() ? props.containsKey("sign") : false;
		// Signing needs the "sign" key. When a server instance exists, it also needs sign mode.
		// When there is none, as in main, the key alone decides.
		if( isSign ) {
			System.out.println("sign ");
			//подписываем сначала.
			sign(props, source, result);
		}
		// A missing url key makes URL throw MalformedURLException.
		URL url = new URL(props.get("url"));
		if( url.getProtocol().toLowerCase().equals("https") ) {
			System.out.println("initTrusted");
			// This must run before openConnection so the connection picks up the new default
			// factory.
			initTrusted();
		}
		
		System.out.println("openConnection");
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();

		// после подписи отправляем подписанный файл, исходный удаляем
		if( isSign ) {
			// After signing, the signed result is sent and the original is deleted. Later the
			// result file is overwritten by the response.
			source.delete();
			source=result;
		}
		
		connection.addRequestProperty("Content-Type", "text/xml;charset=utf-8");
		
		String soapAction = props.get("soapAction")!=null ? props.get("soapAction") 
				: "";
		System.out.println("SoapAction "+soapAction);
		connection.addRequestProperty("SoapAction", soapAction );
		
		InputStream in = new FileInputStream(source);
		int timeout = 60000;
		try{
			
			if( props.containsKey("timeout")) {
				timeout = Integer.parseInt(props.get("timeout"));
			}
			System.out.println("setTimeout ");
			// A timeout of 0 leaves the connection's own defaults. An unparsable value keeps 60000
			// ms.
			if( timeout != 0) {
				System.out.print(String.valueOf(timeout));
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
			}
		}catch (Exception e) {
			// при ошибке разбора остаётся таймаут по умолчанию
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		}
		
		byte []b = new byte[in.available()];
		System.out.println("read buffer");
		in.read(b);
		in.close();
		
		
		// The declared length must equal the body written below.
		connection.addRequestProperty("Content-Length", String.valueOf(b.length) );
		System.out.println("write to service");
		// пишем
		connection.setDoOutput(true);
		connection.getOutputStream().write(b);
		connection.getOutputStream().flush();
		
		System.out.println("\r\ngetResponseCode=");
	
		//ответ и ошибки пишем в файл
		code = connection.getResponseCode();
		System.out.print(String.valueOf(code));
		
		if( code == HttpURLConnection.HTTP_OK) {
			in = connection.getInputStream();
		}
		else {
			in = connection.getErrorStream();
	 	}
		
		System.out.println("out");
		int c = 0;
		FileOutputStream fos = new FileOutputStream(result);
		while( (c=in.read()) != -1) {
			fos.write(c);
		}
		fos.close();
		System.out.println("disconnect");
		connection.disconnect();
		
		// The reply is saved before throwing, so the caller can still read the error body.
		if( code != HttpURLConnection.HTTP_OK) {
			throw new Exception("Ошибка связи с внешним сервисом." + String.valueOf(code));
		}
	}
	
	/**
	 * Послать для парсера заголовок.
	 * @param props параметры
	 * @param result код: 0 - успешно, 2 - ошибка
	 * @throws Exception
	 */
	private void sendHeader(HashMap<String, String> props, String result) throws Exception {
		System.out.println("SendHeader code="+result );
		// "code" joins the other keys and goes out as an ordinary key=value line.
		props.put("code", result);
		String s="", key= null; 
		Iterator<String> it = props.keySet().iterator();
		while(it.hasNext()) {
			key=it.next();
			s += key+"="+ props.get(key) + "\r\n";
		}
		System.out.println(s);
		// The length is counted in UTF-8 bytes and padded to 4 hex digits: 26 bytes gives "1a",
		// then "001a". The block must stay within 65535 bytes, or replace gets a negative start.
		String len = Integer.toHexString(s.getBytes("UTF8").length);
		System.out.println("Length="+len);
	    StringBuffer sb = new StringBuffer("0000");
	    sb.replace(sb.length()-len.length(), sb.length(), len);
	    
	    client.getOutputStream().write(sb.toString().getBytes());
		client.getOutputStream().write(s.getBytes("UTF8"));
	}
	
	
	/**
	 * Обработка подключения:
	 * 1. заголовок с параметрами и длиной запроса.
	 * 2. запрос пакетами по 10240 байт.
	 * 3. подпись или пересылка.
	 * 4. отправка ответа.
	 */
	@Override
	public void run() {
		File sourceFile = null,resultFile = null;
		//буфер для чтения
		byte []buffer = new byte[10240];
		int len = 0;
		int count=0;
		// code stays HTTP_OK unless remoteRun sets it, and the cleanup below depends on it.
		code = HttpURLConnection.HTTP_OK;
		try {
			System.out.println("parse headers");
			HashMap<String, String> props = getParams(client.getInputStream());
			// contentLength bytes are copied from the socket into a temp req*.xml. Each read waits
			// at most 5 s.
			if( props.containsKey("contentLength")) {
				System.out.println("contentLength"+props.get("contentLength"));
				len = Integer.parseInt(props.get("contentLength"));
				sourceFile = File.createTempFile("req", ".xml");
				
				FileOutputStream fos = new FileOutputStream(sourceFile);
				client.setSoTimeout(5000);
				System.out.println("Read Query");
				while(len>0) {
					count = client.getInputStream().read(buffer);
					System.out.println("Count="+String.valueOf(count));
					if( count == buffer.length) {
						fos.write(buffer);
					} else {
						fos.write(buffer, 0, count);
					}
					len-=count;
				}
				fos.close();
			}
			// An explicit source path replaces the uploaded temp file as the request.
			if( props.containsKey("source") ) {
				sourceFile = new File(props.get("source"));
			}
			if( props.containsKey("result")) {
				resultFile = new File (props.get("result"));
			}
			String command = props.get("command");
			System.out.println("Command="+command);
			
			// A missing command gives a NullPointerException, which is reported to the client with
			// code 2.
			if (command.equals("sign")) {
				// если инициализация прошла
				if( CryptoServer.instance.isSignMode()) {
					// подпись разрешена 
					if( resultFile == null) resultFile = File.createTempFile("res",".xml" );
					if( sourceFile == null) {
						throw new Exception("Отсутствует файл запроса") ;
					} else {
						sign(props, sourceFile, resultFile);
					}
				} else {
					// Only an error header with code 2 is sent here. resultFile stays null when no
					// result path was given, so no body follows.
					props.clear();
					props.put("error", "Криптопровайдер не инициализирован");
					sendHeader(props,"2");
				}
			}
			if (command.equals("remoteRun")) {
				if( resultFile == null) {
					resultFile = File.createTempFile("res",".xml" );
				}
				remoteRun(props, sourceFile, resultFile);
			}
			// The reply is a header with code 0 and contentLength, then the file in chunks of up
			// to 10240 bytes.
			if( resultFile != null ) {
				//ответ на запрос.
				props.clear();
				// вычитали файл и отправили ответ.
				System.out.println("send response = "+ resultFile.getAbsolutePath() );
				
				FileInputStream fis = new FileInputStream(resultFile);
				len = fis.available();
				System.out.println("ContentLength = "+String.valueOf(len));
				props.put("contentLength", String.valueOf(len));
				// отправляем заголовок
				sendHeader(props, "0");
				while(len>0) {
					count = fis.read(buffer);
					if( count == buffer.length) {
						client.getOutputStream().write(buffer);
					} else {
						client.getOutputStream().write(buffer, 0, count);
					}
					len-=count;
				}
				fis.close();
			}
		} catch (Exception e) {
			// The error reply is a header with code 2, the message and contentLength, followed by
			// the stack trace text.
			try {
				HashMap<String, String> props = new HashMap<String, String>();
				// посылаем ошибку
				ByteArrayOutputStream out =new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(out);
				e.printStackTrace(ps);
				ps.close();
				String text = new String(out.toByteArray());
				props.put("error", e.getMessage() );
				props.put("contentLength", String.valueOf(text.getBytes().length) );
				sendHeader(props,"2");
				client.getOutputStream().write(text.getBytes());
			} catch (Exception e1) { e1.printStackTrace(); }
		}
		// The result is kept on a non-OK status, or whenever smev.dump exists, so it can be
		// inspected.
		if( resultFile != null && resultFile.exists() && code == HttpURLConnection.HTTP_OK) {
			System.out.println("Delete response="+resultFile.getAbsolutePath() );
			if( CheckRequestFormOutputStream.getTempFile() == null)
				resultFile.delete();
		}
		
		if( sourceFile != null && sourceFile.exists() ) {
			// при наличии файла дампа запросы сохраняются
			System.out.println("Delete query="+sourceFile.getAbsolutePath());
			if( CheckRequestFormOutputStream.getTempFile() == null)	
				sourceFile.delete();
		}
			
		try {
			System.out.println("Exit");
			client.getOutputStream().flush();
			// This waits for one byte or end of stream from the client before closing, up to 5 s
			// if the read timeout was set above.
			client.getInputStream().read();
			client.close();
		}catch(Exception e) {}
	}
	
	
	
	/**
	 * Консольный запуск команды remoteRun для тестов.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String command = "command=remoteRun\r\n";
		System.out.print("Sign:");
		String sign =  br.readLine();
		
		// Any answer other than "0" enables signing and loads the key store.
		if( ! sign.equals("0")) {
			command += "sign=1\r\n";
			System.out.print("keystoreName:");
			String name = br.readLine();
			System.out.print("keystorePassword:");
			String pass = br.readLine();
			KeyStoreBean.init("HDImageStore", name , pass);
		}
		
		System.out.println("URL:");
		String url = br.readLine();
		command += "url="+url+"\r\n";
		System.out.println("source:");
		String source = br.readLine();
		command += "source="+source+"\r\n";
		
		System.out.println("soapAction:");
		String soapAction = br.readLine();
		command += "soapAction="+soapAction+"\r\n";
		
		// Same 4-hex-digit framing as sendHeader, so getParams can parse the built command.
		String len = Integer.toHexString(command.getBytes().length);
	    StringBuffer sb = new StringBuffer("0000");
	    sb.replace(sb.length()-len.length(), sb.length(), len);
		// A null socket is allowed because getParams and remoteRun never touch it.
		CryptoClient cc = new CryptoClient(null);
		command = sb.toString() + command;
		HashMap<String, String>  props = cc.getParams(new ByteArrayInputStream(command.getBytes()));
		File resultFile = File.createTempFile("res", ".xml");
		System.out.println("Result:"+resultFile.getAbsolutePath());
		File sourceFile = new File(source);
		cc.remoteRun(props, sourceFile, resultFile);
	}
}
