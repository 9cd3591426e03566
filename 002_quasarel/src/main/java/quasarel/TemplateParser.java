/*
 * Parses template source into a tree of template nodes. parse scans for HTML-comment begin tags of
 * type list, if, not, ignore or context, finds the matching end tag while skipping nested pairs,
 * and wraps the enclosed text in the matching node, parsing it recursively for every type except
 * ignore. Text between blocks becomes PartText, and all nodes are added to a QuasaRel root in
 * source order.
 */
package quasarel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateParser {
	/**
	 * Group 1 captures the block type; getBegin extracts the name after the colon separately.
	 */
	final static Pattern beginPattern = Pattern
			.compile("<!--\\s*begin\\s+(list|if|not|ignore|context)\\s*:\\s*.+?\\s*-->");

	/**
	 * End tags need not repeat the name, and their type is not compared with the begin tag, so any
	 * end tag can close the innermost open block.
	 */
	final static Pattern endPattern = Pattern
			.compile("<!--\\s*end\\s+(list|if|not|ignore|context)\\s*.*?\\s*-->");

	public IETemplate parse(String src) {
		QuasaRel result = new QuasaRel();
		Index startind = new Index(0, 0);
		Tag begintag = getBegin(src, startind.begin);
		if (begintag == null) {
			result.addPart(new PartText(src));
			return result;
		}
		while (begintag != null) {
			// Literal text from the previous block end up to this begin tag.
			result.addPart(new PartText(src.substring(startind.begin,
					begintag.index.begin)));

			Index endindex = getEndIndex(begintag.index, src);
			if (endindex == null)
				throw new TemplateException("Not found end tag of '"
						+ begintag.name + "'");
			// Body between the two tags, excluding both.
			String subsrc = src.substring(begintag.index.end, endindex.begin);
			if (begintag.type == Tag.TYPE_LIST) {
				IETemplate template = parse(subsrc);
				PartList pl = new PartList(begintag.name, template);
				result.addPart(pl);
			} else
				if (begintag.type == Tag.TYPE_IF) {
					IETemplate template = parse(subsrc);
					PartIf pi = new PartIf(begintag.name, template);
					result.addPart(pi);
				} else
					if (begintag.type == Tag.TYPE_NOT) {
						IETemplate template = parse(subsrc);
						PartNot pnot = new PartNot(begintag.name, template);
						result.addPart(pnot);
					} else
						if (begintag.type == Tag.TYPE_IGNORE) {
							PartIgnore pignore = new PartIgnore(subsrc);
							result.addPart(pignore);
						} else
							if (begintag.type == Tag.TYPE_CONTEXT) {
								IETemplate template = parse(subsrc);
								PartContext pc = new PartContext(begintag.name,
										template);
								result.addPart(pc);
							}
			// Scanning resumes after the end tag, so nested tags are handled only by the recursive
			// parse of the body.
			startind.begin = endindex.end;
			begintag = getBegin(src, startind.begin);
		}
		result.addPart(new PartText(src.substring(startind.begin)));
		return result;

	}

	/**
	 * Finds the next begin tag at or after start and splits it at the first colon: for <!-- begin
	 * list:users -->, the type is list and the name users.
	 */
	private Tag getBegin(String src, int start) {
		Matcher m = beginPattern.matcher(src);
		boolean found = m.find(start);
		if (!found)
			return null;
		String tagstr = m.group();
		int beginindex = tagstr.indexOf("begin");
		int colonindex = tagstr.indexOf(":");
		int endindex = tagstr.indexOf("-->");
		String typestr = tagstr.substring(beginindex + 5, colonindex).trim();
		String name = tagstr.substring(colonindex + 1, endindex).trim();

		Tag tag = new Tag();
		Index index = new Index();
		index.begin = m.start();
		index.end = m.end();
		tag.index = index;
		if ("list".equals(typestr)) {
			tag.type = Tag.TYPE_LIST;
			tag.name = name;
		} else if ("if".equals(typestr)) {
			tag.type = Tag.TYPE_IF;
			tag.name = name;
		} else if ("not".equals(typestr)) {
			tag.type = Tag.TYPE_NOT;
			tag.name = name;
		} else if ("ignore".equals(typestr)) {
			tag.type = Tag.TYPE_IGNORE;
			tag.name = name;
		} else if ("context".equals(typestr)) {
			tag.type = Tag.TYPE_CONTEXT;
			tag.name = name;
		} else {
			tag.type = Tag.TYPE_NULL;
			tag.name = name;
		}
		return tag;
	}

	/**
	 * Returns the span of the end tag matching a begin tag that ends at beginindex.end. If the
	 * next begin tag precedes the next end tag, it is nested, so its own end is found first and
	 * the search restarts after it. In A<b1>x<b2>y<e2>z<e1>, e2 is found first, but b2 comes
	 * earlier, so e2 is skipped and e1 is returned.
	 */
	private Index getEndIndex(Index beginindex, String src) {
		int begin = beginindex.end;
		Matcher m = endPattern.matcher(src);
		boolean b = m.find(begin);
		if (!b)
			return null;

		Matcher mb = beginPattern.matcher(src);
		boolean bb = mb.find(begin);
		if (!bb) {
			return new Index(m.start(), m.end());
		}
		if (mb.start() > m.start()) {
			return new Index(m.start(), m.end());
		}
		// a nested begin tag comes first: skip past its end, then search again
		Index newEnd = getEndIndex(new Index(mb.start(), mb.end()), src);
		if (newEnd == null)
			return null;
		return getEndIndex(newEnd, src);
	}

	/**
	 * Start and end offsets of a tag match in the source.
	 */
	class Index {
		int begin;

		int end;

		Index() {
		}

		Index(int _begin, int _end) {
			begin = _begin;
			end = _end;
		}
	}

	/**
	 * Parsed begin tag: its span, type code and trimmed name.
	 */
	class Tag {
		final static int TYPE_NULL = 0;

		final static int TYPE_LIST = 1;

		final static int TYPE_IF = 2;

		final static int TYPE_NOT = 3;

		final static int TYPE_IGNORE = 4;

		final static int TYPE_CONTEXT = 5;

		Index index;

		int type;

		String name;
	}
}
