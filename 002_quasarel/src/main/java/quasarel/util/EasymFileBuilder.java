/*
 * Builds a template from a file: IncluderComment, reading through FileSourceReader, resolves the
 * includes, and TemplateParser parses the combined text. main instead writes the resolved text
 * back to disk.
 */
package quasarel.util;

import quasarel.IETemplate;
import quasarel.IETemplateBuilder;
import quasarel.IncluderComment;
import quasarel.TemplateParser;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class EasymFileBuilder implements IETemplateBuilder {

	IncluderComment inc = new IncluderComment(new FileSourceReader());
	
	@Override
	public IETemplate build(String path, String encoding) throws Exception {
		String result = inc.read(path, encoding);
		return new TemplateParser().parse(result);
	}
	
	public static void main(String[] args) throws Exception {

		if (args.length < 2) {
			System.out.println("Usage: EastmFileBuilder [file] [encoding] ");
			return;
		}

		String file = args[0];
		String encoding = args[1];
		EasymFileBuilder efb = new EasymFileBuilder();
		String content = efb.inc.read(file, encoding);
		
		FileOutputStream fos = new FileOutputStream(file.substring(0, file.lastIndexOf('.')) + ".included.html");
		OutputStreamWriter fw = new OutputStreamWriter(fos, encoding);
		fw.write(content);
		fw.flush();
		fw.close();
		
	}

}
