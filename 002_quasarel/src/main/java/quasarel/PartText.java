/*
 * Splits text into literal pieces and ${...} expressions once, at construction, then renders by
 * writing each piece in order against the context. A marker inside the braces picks the renderer:
 * ! selects PartTextElFormat0, else ? selects PartTextElFormat, else # selects PartTextElFormat1,
 * otherwise PartTextEl.
 */
package quasarel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartText extends IETemplate {
	List parts = new ArrayList();

	/**
	 * @param _text
	 *            输入的文本
	 */
	public PartText(String _text) {
		if (_text == null) {
			return;
		}
		int elindex = 0;
		int elend = 0;
		int beginsearch = 0;
		int questionIndex = 0;
		int bangIndex = 0;
		int hashIndex = 0;
		while ((elindex = _text.indexOf("${", beginsearch)) != -1) {
			elend = _text.indexOf("}", elindex);
			if (elend == -1) {// an unclosed ${ stays text
				break;
			}
			// These searches run from the ${ onward and may land beyond the closing brace, so each
			// marker counts only when it lies before elend.
			questionIndex = _text.indexOf("?", elindex);
			bangIndex = _text.indexOf("!", elindex);
			hashIndex = _text.indexOf("#", elindex);
			parts.add(new PartTextStatic(_text.substring(beginsearch, elindex)));
			// Checking ! first decides mixed markers: ${a?b!c} becomes a context-formatter
			// expression with reference a?b and method c.
			if (bangIndex > elindex && bangIndex < elend) {//表达式中包含!
				parts.add(new PartTextElFormat0(_text
						.substring(elindex, elend + 1)));
			} else
				if (questionIndex > elindex && questionIndex < elend) {//表达式中包含？
					parts.add(new PartTextElFormat(_text.substring(elindex,
							elend + 1)));
				} else
					if (hashIndex > elindex && hashIndex < elend) {//表达式中包含#
						parts.add(new PartTextElFormat1(_text.substring(elindex,
								elend + 1)));
					} else {
						parts.add(new PartTextEl(_text.substring(elindex,
								elend + 1)));
					}
			// Resume after the closing brace; text without expressions ends up as one static
			// piece.
			beginsearch = elend + 1;
		}
		// Trailing literal, which may be empty.
		parts.add(new PartTextStatic(_text.substring(beginsearch, _text
				.length())));
	}

	public void write(IVarContext vs, PrintWriter pw) {
		Iterator iter = parts.iterator();
		while (iter.hasNext()) {
			IETemplate et = (IETemplate) iter.next();
			et.write(vs, pw);
		}
	}

}
