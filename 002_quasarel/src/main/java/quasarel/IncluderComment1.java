/*
 * Variant of IncluderComment that matches the include directive with a single-quoted path by
 * replacing the inherited pattern after construction; expansion and counting are inherited
 * unchanged.
 */
package quasarel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncluderComment1 extends IncluderComment {

	public IncluderComment1(SourceReader sr) {
		super(sr);
		beginPattern = Pattern
				.compile("<!--#include\\s+virtual='(.+?)'\\s*-->");
	}

	public static void main(String[] args) {
		String s = "abc <!--#include virtual='test/hello.html' --> cde";

		Pattern beginPattern = Pattern
				.compile("<!--#include\\s+virtual='(.+?)'\\s*-->");
		Matcher m = beginPattern.matcher(s);
		if (m.find()) {
			System.out.println(m.group());
			System.out.println(m.groupCount());
			System.out.println(m.group(1));
		}
	}

}
