/*
 * Expands <!--#include virtual="..."--> comments recursively: read loads the source through the
 * SourceReader, copies the text between directives and replaces each directive with the expanded
 * content of the file it names, resolved against the including path. count grows by one per
 * directive replaced, nested ones included, and is never reset.
 */
package quasarel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncluderComment {
	SourceReader sr;
	int count = 0;

	public IncluderComment(SourceReader sr) {
		this.sr = sr;
	}

	protected Pattern beginPattern = Pattern
			.compile("<!--#include\\s+virtual=\"(.+?)\"\\s*-->");

	public String read(String path, String encoding) throws Exception {
		String result = sr.readString(path, encoding);
		int begin = 0;
		int end = 0;
		Matcher m = beginPattern.matcher(result);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			begin = m.start();
			// end still holds the end of the previous match, or 0 at first, so this copies only
			// the text between directives.
			sb.append(result.substring(end, begin));
			end = m.end();
			String includepath = m.group(1);
			String includeresult = read(sr.getPath(path, includepath), encoding);

			sb.append(includeresult);

			count++;
		}
		// Text after the last directive, or the whole source when none matched.
		sb.append(result.substring(end));
		return sb.toString();
	}

	public int getCount() {
		return count;
	}

	public static void main(String[] args) {
		String s = "abc <!--#include virtual=\"test/hello.html\"--> cde";

		Pattern beginPattern = Pattern
				.compile("<!--#include\\s+virtual=\"(.+?)\"\\s*-->");
		Matcher m = beginPattern.matcher(s);
		if (m.find()) {
			System.out.println(m.group());
			System.out.println(m.groupCount());
			System.out.println(m.group(1));
			System.out.println(s.charAt(m.end()));
		}
	}
}
