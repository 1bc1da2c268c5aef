// Стенд браузера с Java-плагином: создаёт апплет по имени класса, ставит его в окно 300x300, вызывает init() и start().
package browser;

import java.applet.Applet;

import javax.swing.JFrame;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(300, 300);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}
}
