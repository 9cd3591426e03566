/*
 * Builds a template tree from a template file read in the given encoding.
 */
package quasarel;

public interface IETemplateBuilder {
	IETemplate build(String templatefile, String encoding) throws Exception;
}
