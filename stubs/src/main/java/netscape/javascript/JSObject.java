// Стенд JSObject браузерного Java-плагина: страница только печатает каждый полученный вызов в стандартный вывод.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String methodName, Object[] args) {
		System.out.println(methodName + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
		return null;
	}

	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
