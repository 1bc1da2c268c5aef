package com.garnenor.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Фабрика вывода журналов.
 * 0 - вывод во временный файл дампа.
 * 1 - буферизованный вывод в файл smev.dump во временной папке, если он существует.
 */
public class LoggerStreamFactory {
	
	/**
	 * Any type other than 0 or 1 returns System.out unchanged.
	 */
	public static PrintStream getLoggerStream(int type) throws Exception {
		 PrintStream out = System.out;
		 switch (type) {
			 // дамп данных во временный файл
			case 0: {
				// Each call creates a new, uniquely named file such as smev123.dump.
				File file = File.createTempFile("smev", ".dump");
				FileOutputStream fo = new FileOutputStream(file, true);
				out = new PrintStream(fo);
				break;
			}
			// This is the last case, so the missing break still ends the switch.
			case 1: {
				OutputStream fo = new CheckRequestFormOutputStream();
				out = new PrintStream(fo);
			}
			
		}
		return out;
	}
	
	

}
