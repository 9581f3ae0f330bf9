package org.dorrono.replication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Runs a program's main with a standard input that hands out one line a read, so that each new
 * Scanner(System.in) the program opens gets the next answer.
 */
public class OneLineStdin extends InputStream {

	private final InputStream in;

	OneLineStdin(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		int c;
		while (n < len && (c = in.read()) != -1) {
			b[off + n++] = (byte) c;
			if (c == '\n')
				break;
		}
		return n == 0 && len > 0 ? -1 : n;
	}

	public static void main(String[] args) throws Throwable {
		System.setIn(new OneLineStdin(System.in));
		try {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
