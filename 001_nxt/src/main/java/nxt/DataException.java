/*
 * Unchecked exception that wraps a cause or carries a message.
 */
package nxt;

public class DataException extends RuntimeException {

	public DataException(){
		
	}
	public DataException(Exception e){
		super(e);
	}
	public DataException (String msg){
		super(msg);
	}
}
