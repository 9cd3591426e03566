/*
 * Expands $include{path} markers recursively: each marker is replaced by the expanded content of
 * the file named between the braces, trimmed and resolved against the including path through the
 * SourceReader.
 */
package quasarel;

public class IncluderGeneral {
	SourceReader sr;

	public IncluderGeneral(SourceReader sr) {
		this.sr = sr;
	}

	public String read(String path, String encoding) throws Exception {
		String result = sr.readString(path, encoding);
		int begin = 0;
		// end starts at -1 so that end + 1 is 0 and the first copy begins at the start of the
		// text.
		int end = -1;
		begin = result.indexOf("$include{");
		if (begin < 0)
			return result;

		StringBuffer sb = new StringBuffer();
		for (; begin >= 0; begin = result.indexOf("$include{", end)) {
			sb.append(result.substring(end + 1, begin));
			end = result.indexOf("}", begin);
			String includepath = result.substring(begin + 9, end).trim();
			String includeresult = read(sr.getPath(path, includepath), encoding);
			sb.append(includeresult);
		}
		sb.append(result.substring(end + 1));
		return sb.toString();
	}

}
