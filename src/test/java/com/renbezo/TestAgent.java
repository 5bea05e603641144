package com.renbezo;

import com.renbezo.ui.light.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * A client started as Main.main starts it, which then runs the steps a test sends on stdin (see
 * TestClient.run), one a line: "<n> <class> <static method> <args...>". It answers "done <n>", or
 * "failed <n> <error>" and the stack trace, on stdout.
 */
public class TestAgent {

	public static void main(String[] args) throws Exception {
		// Main.main has to return for any step to be read.
		Main.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			// Words are split on single spaces: w[0] is the step number, w[1] the class, w[2] the
			// method, and the rest are arguments, none of which may hold a space.
			String[] w = line.split(" ");
			try {
				// The (Object) cast passes the array as the single String[] argument instead of
				// spreading it as varargs.
				Class.forName(w[1]).getMethod(w[2], String[].class).invoke(null, (Object) Arrays.copyOfRange(w, 3, w.length));
				System.out.println("done " + w[0]);
			} catch (Throwable t) {
				// Unwraps the reflective wrapper so that the step's own exception is reported.
				if (t instanceof InvocationTargetException) t = t.getCause();
				System.out.println("failed " + w[0] + " " + t);
				t.printStackTrace(System.out);
			}
		}
	}
}
