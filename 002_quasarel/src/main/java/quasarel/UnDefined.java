/*
 * Marker for a missing variable; renders as empty text, and get yields another marker.
 */
package quasarel;

import java.io.Serializable;

public class UnDefined implements Serializable{
	private static final long serialVersionUID = 1L;
	public Object get(Object name){
		return new UnDefined();
	}
	public String toString(){
		return "";
	}
}
