/*
 * Unchecked exception the parser throws when a begin tag has no matching end tag.
 */
package quasarel;

public class TemplateException extends RuntimeException{
	public TemplateException(){
		
	}
	public TemplateException(String msg){
		super(msg);
	}
	public TemplateException(Exception e){
		super(e);
	}
}
