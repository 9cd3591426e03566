/*
 * Reads the file through IncluderGeneral, which uses FileSourceReader for file text and include
 * paths, then parses the combined text with TemplateParser into a template.
 */
package quasarel.util;

import quasarel.IETemplate;
import quasarel.IETemplateBuilder;
import quasarel.IncluderGeneral;
import quasarel.TemplateParser;

public class QuasaRelFileBuilder implements IETemplateBuilder {

	IncluderGeneral inc = new IncluderGeneral(new FileSourceReader());
	
	@Override
	public IETemplate build(String path, String encoding) throws Exception {
		String result = inc.read(path, encoding);
		return new TemplateParser().parse(result);
	}

}
