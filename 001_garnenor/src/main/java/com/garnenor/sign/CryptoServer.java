package com.garnenor.sign;

import com.garnenor.logger.LoggerStreamFactory;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Сервис принимает подключение клиентов и выполняет
 * действия 
 * <ul>
 * <li>подписывает заданый файл и записывает подпись в другой,</li>
 * <li>полное управление отправкой и получением ответа</li>
 * </ul>
 *  
 * После принятия соединения сервис не ожидает его обработки
 * и использует дополнительный поток для обработки соединения.
 */
public class CryptoServer {
	/**
	 * This stays false until main loads the key store. CryptoClient checks it before signing.
	 */
	private boolean signMode = false;
	private ServerSocket server;

	/**
	 * Set by main and read by CryptoClient. It is null when CryptoClient.main runs alone.
	 */
	public static CryptoServer instance;
	

	/**
	 * Создаём новый сервис прослушивания новых соединений
	 * @param port порт прослушивания
	 * @throws Exception
	 */
	public CryptoServer(int port) throws Exception {
		super();
		server = new ServerSocket(port);
	}
	/**
	 * @return the signMode
	 */
	public boolean isSignMode() {
		return signMode;
	}

	/**
	 * @param signMode the signMode to set
	 */
	public void setSignMode(boolean signMode) {
		this.signMode = signMode;
	}

	
	/**
	 * Запускаем прослушивание порта server.accept()
	 * <ul>
	 * <li>после принятия соединения создаётся асинхронный обработчик CryptoClient </li>
	 * </ul>
	 * @throws Exception
	 */
	public void acceptClients() throws Exception {
		Socket client = null;
		Thread clientThread = null;
		CryptoClient crypto = null;
		System.out.println("Started");
		// This loop never returns. An accept failure ends the server. Each connection gets its own
		// thread with no limit.
		while( true ) {
			client = server.accept();
			System.out.println("accept client " + client.getRemoteSocketAddress().toString());
			//обработчик клиентов
			crypto = new CryptoClient(client);
			clientThread = new Thread(crypto);
			clientThread.start();
		}
	}
	
	/**
	 * Точка входа
	 * @param args порт, имя ключа, пароль, тип журнала
	 * тип журнала:
	 *  <ul>
	 * <li>0 - дамп во временный файл</li>
	 * <li>1 - буферизованный вывод в файл smev.dump во временной папке</li>
	 * </ul>
	 * @throws Exception ошибки инициализации
	 */
	public static void main(String[] args) throws Exception {
		// The port is required. Key name and password must both be given to enable signing, and a
		// log type is read only with exactly 4 arguments.
		if( args.length < 1) 
			throw new Exception("Не достаточно параметров для запуска");
		
		int port = Integer.parseInt(args[0]);
		
		// The port is bound before the key store is loaded, so a busy port fails first.
		instance = new CryptoServer(port);
		
		if (args.length>2) {
			KeyStoreBean.init("HDImageStore", args[1] , args[2]);
			instance.setSignMode(true);
		} else {
			System.out.println("Warning: Криптопровайдер не инициализирован! Функция подписи не доступна!");
		}
		
		if( args.length == 4) {
			// Output is redirected only after key loading, so init messages go to the original
			// console.
			PrintStream ps = LoggerStreamFactory.getLoggerStream(Integer.parseInt(args[3]));
			System.setOut(ps);
		}
		
		instance.acceptClients();
	}
}
