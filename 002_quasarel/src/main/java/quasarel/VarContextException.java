/*
 * Unchecked exception that carries a message, a wrapped cause, or neither.
 */
package quasarel;

public class VarContextException extends RuntimeException {
    public VarContextException(){
	super();
    }
    public VarContextException(String msg){
	super(msg);
    }
    public VarContextException(Exception e){
	super(e);
    }
}
