package com.garnenor.logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Работаем с потоками данных через буфер в отдельном потоке
 * чтобы максимально быстро отработал вызов.
 * Если во временной папке существует файл smev.dump,
 * то в него пишем данные.
 */
public class CheckRequestFormOutputStream extends OutputStream implements
		Runnable {
	
	/**
	 * Буфер для вывода.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Each instance starts its own "logger" thread, which drains the buffer for the life of the
	 * process and never stops.
	 */
	public CheckRequestFormOutputStream() {
		super();
		Thread thr = new Thread(this);
		thr.setName("logger");
		thr.start();
	}
	
	/**
	 * Возвращает файл дампа smev.dump во временной папке.
	 * @return файл или null, если он не существует
	 */
	public static File getTempFile() {
		File file = new File(System.getProperty("java.io.tmpdir"), "smev.dump");
		if(file.exists()) return file;
		return null;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Bytes are kept only while smev.dump exists in the temp folder; otherwise they are
		// dropped at once.
		if( getTempFile() != null ) {
			buffer.write(b, off, len);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Метод вывода byte
	 */
	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written.
		write(new byte[] {(byte) b});
	}

	
	/**
	 * Переносит накопленные данные из буфера в файл дампа.
	 */
	@Override
	public void run() {
		int count = 0;
		File file = null;
		OutputStream os = null;
		// Each pass does one of three things. It moves buffered bytes to the file, or closes the
		// file once the buffer is empty, or sleeps 1000 ms. Any exception is swallowed and the
		// loop goes on.
		while(true)
		try{
			count = buffer.size();
			if(count > 0) {
				if( os == null) {
					file = CheckRequestFormOutputStream.getTempFile();
					if( file != null ) {
						// The file is opened in append mode, so earlier dump contents are kept.
						os = new FileOutputStream(file, true);
					}
				}
				synchronized (buffer) {
					// файл дампа удалён: накопленные данные не пишем, как и write()
					if( os != null) buffer.writeTo(os);
					buffer.reset();
				}
			} else if (os != null) {
				os.close();
				os = null;
			} else {
				Thread.sleep(1000);
			} 
		}catch(Exception e) {
		}
	}
	
	
	
}
