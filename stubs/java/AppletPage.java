import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Base64;

/**
 * Stand-in for the web page (and the browser's Java plug-in) that hosts the applets. It creates
 * the applet named by the argument, calls init() and start(), then makes one call of a public
 * method of the applet for each line of standard input: the method's name and its arguments,
 * separated by tabs (String as it is, int as a number, byte[] as Base64). It prints what each
 * call returns (byte[] as Base64), and at the end of input calls stop() and destroy().
 */
public class AppletPage {

	public static void main(String[] args) throws Exception {
		// No AppletStub is set, so unlike under a browser's plug-in, the applet's getParameter,
		// getCodeBase and getAppletContext reach a null stub.
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.init();
		applet.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] call = line.split("\t", -1);
			try {
				Method method = find(applet.getClass(), call[0], call.length - 1);
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String arg = call[i + 1];
					values[i] = types[i] == int.class ? Integer.valueOf(arg)
							: types[i] == byte[].class ? Base64.getDecoder().decode(arg) : arg;
				}
				Object result = method.invoke(applet, values);
				if (method.getReturnType() != void.class) {
					System.out.println(result instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) result) : result);
				}
			} catch (Exception e) {
				System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
			}
		}
		applet.stop();
		applet.destroy();
	}

	/** The public method of that name and number of arguments, the one taking Strings first. */
	private static Method find(Class<?> cls, String name, int count) throws NoSuchMethodException {
		Method found = null;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == count
					&& (found == null || m.getParameterTypes()[0] == String.class)) {
				found = m;
			}
		}
		if (found == null) {
			throw new NoSuchMethodException(name);
		}
		return found;
	}
}
