/*
 * Supplies raw file text and include-path resolution to an includer, turning read failures into
 * inline marker text instead of exceptions.
 */
package quasarel.util;

import quasarel.SourceReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileSourceReader implements SourceReader {

	protected final Logger logger = Logger.getLogger("FileSourceReader");
	
	@Override
	public String readString(String path, String encoding) throws Exception {

		try {
			FileInputStream fis = new FileInputStream(path);

			Reader reader = null;
			// A null encoding falls back to the platform default charset; UtilReader.read closes
			// the reader after reading.
			if (encoding == null) {
				reader = new InputStreamReader(fis);
			} else {
				reader = new InputStreamReader(fis, encoding);
			}

			return UtilReader.read(reader);
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage());
			e.printStackTrace();
			// Any failure is logged and replaced by text naming the path, so the caller inlines
			// that text rather than seeing an exception.
			return new StringBuilder("[ File check : ").append(path).append(" ]").toString();
		}

	}
	
	/**
	 * if includepath start with /, return includepath, else return the directory of mainpath followed by includepath.
	 */
	@Override
	public String getPath(String mainpath, String includepath) {
		// linux 绝对路径处理 以'/'开头
		if (includepath.startsWith("/")) {
			return includepath;
		}

		// 这里都是指定一个main path下的include, 不能提前'/', '\',默认已经包含向上的'/',
		// '\'
		int last = mainpath.lastIndexOf("/");
		if (last == -1)
			last = mainpath.lastIndexOf('\\');
		// The code looks for a backslash only when no slash exists; with neither, last is -1 and
		// maindir is empty. So tpl/main.html plus part.html gives tpl/part.html, and main.html
		// plus part.html gives part.html.
		String maindir = mainpath.substring(0, last + 1);
		return maindir + includepath;
	}

}
