/*
 * Map-backed variable context that forms a tree: each child created for a list item points to its
 * parent, records its nesting depth and may wrap a bean. Variable lookup tries the local map, then
 * a readable bean property, then the parent, and finally yields UnDefined. List lookup tries the
 * local list map, then turns a bean's list property into child contexts on first access and caches
 * them. Formatters come from the nearest ancestor that has one.
 */
package quasarel;

import quasarel.util.UtilEl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.beanutils.PropertyUtils;

public class SimpleVarContext implements IVarContext, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Fallback for getVar, defined and getFormatter; null at the root.
	 */
	protected SimpleVarContext parent = null;
	/**
	 * Nesting level, 0 at the root; createChild sets each child to its parent's depth plus one,
	 * and createList uses it to name the index and odd variables.
	 */
	protected int depth = 0;

	protected SimpleVarContext(SimpleVarContext _parent) {
		parent = _parent;
	}

	public SimpleVarContext() {
		this(null);
	}
static final Logger log = Logger.getLogger(SimpleVarContext.class.getName());
	protected Map<String, Object> varMap = new HashMap<String, Object>();

	protected Map<String, List<IVarContext>> listMap = new HashMap<String, List<IVarContext>>();

	protected Object object = null;

	public void setObject(Object value) {
		object = value;
	}
	
	
	
	/**
	 * 先读变量；再提取OBJECT；再读父上下文
	 */
	public Object getVar(String name) {
		Object value = varMap.get(name);
		// containsKey lets an explicit null mapping win, so a name set to null returns null
		// instead of falling through to the bean or parent.
		if (value != null || varMap.containsKey(name))
			return value;

		// Only readable properties of the wrapped bean are tried; a failing read is printed and
		// yields null without consulting the parent.
		if (object != null && PropertyUtils.isReadable(object, name)) {
			try{
				value = UtilEl.getValue(object, name);
			}catch(Exception e){
				e.printStackTrace();
				value = null;
			}
			return value;
		}

		if (parent != null)
			return parent.getVar(name);
		// A fresh UnDefined marks an unknown name; PartIf and PartNot test for it, and its string
		// form is empty.
		return new UnDefined();
	}

	/**
	 * Checks only explicit variables up the chain; bean properties never count as defined.
	 */
	public boolean defined(String name) {
		if (varMap.containsKey(name))
			return true;
		if (parent != null) {
			return parent.defined(name);
		}
		return false;
	}

	/**
	 * Returns this so calls can be chained; the primitive overloads below box their value first.
	 */
	public SimpleVarContext setVar(String name, Object value) {
		varMap.put(name, value);
		return this;
	}

	public SimpleVarContext setVar(String name, int value) {
		return setVar(name, new Integer(value));
	}

	public SimpleVarContext setVar(String name, long value) {
		return setVar(name, new Long(value));
	}

	public SimpleVarContext setVar(String name, boolean value) {
		return setVar(name, new Boolean(value));
	}

	public SimpleVarContext setVar(String name, float value) {
		return setVar(name, new Float(value));
	}

	public SimpleVarContext setVar(String name, double value) {
		return setVar(name, new Double(value));
	}

	public SimpleVarContext setVar(String name, byte value) {
		return setVar(name, new Byte(value));
	}

	public SimpleVarContext setVar(String name, char value) {
		return setVar(name, new Character(value));
	}

	/**
	 * 先读LIST;再提取OBJECT
	 */
	public List<IVarContext> getList(String name) {
		List<IVarContext> list = listMap.get(name);
		// A cached entry, even null, is returned without consulting the bean; parents are never
		// searched for lists.
		if (list != null || listMap.containsKey(name))
			return list;

		if (object != null) {

			if (PropertyUtils.isReadable(object, name)) {
				try{
					// The property must hold a List; createList wraps its items and stores them in
					// listMap, so later calls reuse the same children, while a null property
					// stores nothing and null is returned.
					List list1 = (List) UtilEl.getValue(object, name);
					createList(name, list1);
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
				return listMap.get(name);
			} else
				return null;
		}

		return null;
	}

	/**
	 * Appends to the named list, creating it on first use; entries keep insertion order.
	 */
	public void addVarContext(String name, SimpleVarContext context) {
		List<IVarContext> contexts = listMap.get(name);
		if (contexts == null) {
			contexts = new ArrayList<IVarContext>();
			listMap.put(name, contexts);
		}
		contexts.add(context);
	}

	/**
	 * 创建一个上下文成员，比如在列表中创建一项
	 */
	public SimpleVarContext createChild(String name) {
		// The child falls back to this context for variables and sits one level deeper.
		SimpleVarContext vs = new SimpleVarContext(this);
		vs.setDepth(getDepth() + 1);
		addVarContext(name, vs);
		return vs;
	}

	/**
	 * Each item becomes a child whose bean is the item. At depth 1, item 0 gets index1=0 and
	 * odd1=true.
	 */
	public void createList(String name, List list) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			SimpleVarContext vc = add2list(name, list.get(i));
			if (depth == 0) {
				vc.setVar("index", i);
				// odd is 1-based: item 0 gets odd=true, item 1 gets false.
				vc.setVar("odd", ((i + 1) % 2 == 1));
			} else {
				vc.setVar("index" + depth, i);
				vc.setVar("odd" + depth, ((i + 1) % 2 == 1));
			}

		}
	}

	/**
	 * Also stores each item under varname, and sets only index whatever the depth.
	 */
	public void createList(String name, List list, String varname) {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			SimpleVarContext vc = add2list(name, list.get(i), varname);
			vc.setVar("index", i);
		}
	}

	public SimpleVarContext add2list(String name, Object obj) {
		return add2list(name, obj, null);
	}

	/**
	 * The child wraps obj as its bean, so item properties resolve through getVar; with a varname,
	 * obj is also stored as a variable.
	 */
	public SimpleVarContext add2list(String name, Object obj, String varname) {
		SimpleVarContext vs = createChild(name);

		if (varname != null)
			vs.setVar(varname, obj);
		vs.setObject(obj);
		return vs;
	}
Object formatter;
	public Object getFormatter() {
		// A child without its own formatter uses its parent's, as in VarContext.
		if (formatter == null && parent != null) {
			return parent.getFormatter();
		}
		return formatter;
	}

	public void setFormatter(Object formatter) {
		this.formatter = formatter;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

}
