/*
 * Includer source access: reads named text in a charset and resolves relative paths.
 */
package quasarel;

public interface SourceReader {
	String readString(String name,String charsetName) throws Exception;
	String getPath(String path,String path2);
}
