package quasarel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class UtilReader {
	/**
	 * read text from input stream
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String read(InputStream is) throws IOException {
		// Decodes with the platform default charset.
		Reader reader = new InputStreamReader(is);
		return read(reader);
	}
	/**
	 * read text from input stream
	 * @param is
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static String read(InputStream is, String charset) throws IOException {
		Reader reader = new InputStreamReader(is, charset);
		return read(reader);
	}

	/**
	 * read text from reader
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public static String read(Reader reader) throws IOException {
		return read(new BufferedReader(reader));
	}

	/**
	 * read text from buffered reader, close it after
	 * @param reader
	 * @return
	 * @throws IOException
	 */
	public static String read(BufferedReader reader) throws IOException {
		// Lines are joined with \r\n whatever the source used, and a final line break is dropped,
		// e.g. "a\nb\n" gives "a\r\nb".
		StringBuffer sb = new StringBuffer();
		String line = null;
		boolean linereturn = false;
		while ((line = reader.readLine()) != null) {
			if (linereturn) {
				sb.append("\r\n");
			} else {
				linereturn = true;
			}
			sb.append(line);
		}
		// Closing the reader also closes the stream it wraps.
		reader.close();
		return sb.toString();
	}
}
