/*
 * Holds named values as a tree of scopes. A lookup tries the context's own map, then a bean
 * property of its backing object, then the parent, and at the root yields an UnDefined marker.
 * Lists of plain values become child contexts, one per element, each holding the element plus
 * index, seq and odd values whose names carry the nesting depth.
 */
package quasarel;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.PropertyUtils;

public class VarContext implements IVarContext, Serializable {

    private static final long serialVersionUID = 1L;
    protected VarContext parent = null;
    /**
     * 0 at the root and one more per createChild; when above 0 it is appended to item, index, seq
     * and odd, so inner and outer lists don't share those names.
     */
    protected int depth = 0;

    protected VarContext(VarContext _parent) {
        this.parent = _parent;
    }

    public VarContext() {
        this(null);
    }
    static final Logger log = Logger.getLogger(VarContext.class.getName());
    /**
     * A key stored with a null value counts as set: getVar returns that null and does not go on to
     * the object or the parent.
     */
    protected Map<String, Object> varMap = new HashMap();
    protected Object object = null;

    /**
     * Map entries are copied once, straight into varMap, so later changes to the map aren't seen
     * and list values in it aren't wrapped as setVar would wrap them.
     */
    public void setObject(Object v) {
        object = v;
        if (v instanceof Map) {
            varMap.putAll((Map) v);
        }
    }

    /**
     * For a key absent from varMap, a property read that throws is logged and gives null, and
     * property values are not cached. Only when the object is null or the property isn't readable
     * is the parent asked.
     */
    public Object getVar(String key) {
        Object v = varMap.get(key);
        if (v == null && !varMap.containsKey(key)) {
            if (object != null && PropertyUtils.isReadable(object, key)) {
                try {
                    v = PropertyUtils.getProperty(object, key);
                } catch (IllegalAccessException ex) {
                    log.log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    log.log(Level.SEVERE, null, ex);
                } catch (NoSuchMethodException ex) {
                    log.log(Level.SEVERE, null, ex);
                }
            } else if (this.parent != null) {
                return this.parent.getVar(key);
            } else {
                return new UnDefined();
            }
        }
        return v;
    }

    /**
     * Looks only at varMap along the parent chain, so names that getVar resolves from a backing
     * object count as undefined here.
     */
    public boolean defined(String key) {
        if (this.varMap.containsKey(key)) {
            return true;
        } else if (this.parent != null) {
            return this.parent.defined(key);
        }
        return false;
    }

    public void setVar(String key, Object value) {
        if (value instanceof List) {
            this.setList(key, (List) value);
        } else {
            this.varMap.put(key, value);
        }
    }


     /**
      * A missing list is read from the object's property, converted by setList and cached in
      * varMap. A null property gives an empty list, a failing read gives null, and the parent is
      * never asked.
      */
     public List<IVarContext> getList(String key) {
        List<IVarContext> list = (List<IVarContext>) this.varMap.get(key);
        if (list == null && !varMap.containsKey(key)) {
            if (this.object != null && PropertyUtils.isReadable(object, key)) {
                try {
                    List sublist = (List) PropertyUtils.getProperty(object, key);
                    setList(key, sublist);
                } catch (IllegalAccessException ex) {
                    log.log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    log.log(Level.SEVERE, null, ex);
                } catch (NoSuchMethodException ex) {
                    log.log(Level.SEVERE, null, ex);
                }
                list = (List<IVarContext>) this.varMap.get(key);
            }else{
                return null;
            }
        }
        return list;
    }

    private void addVarContext(String key, VarContext vc) {
        List<IVarContext> list = (List<IVarContext>) varMap.get(key);
        if (list == null) {
            list = new ArrayList<IVarContext>();
            varMap.put(key, list);
        }
        list.add(vc);
    }


    public VarContext createChild(String key) {
        VarContext vs = new VarContext(this);
        vs.setDepth(depth+1);
        addVarContext(key, vs);
        return vs;
    }

    public void setList(String key, List list) {
        List<IVarContext> values = new ArrayList<IVarContext>();
        // Put in place before the loop because createChild appends each wrapped element to
        // whatever list varMap holds for key.
        this.varMap.put(key, values);
        if (list == null || list.isEmpty()) {
        } else if (list.get(0) instanceof VarContext) {
            for (Object o : list) {
                VarContext vc = (VarContext) o;
                vc.parent = this;
            }
            values.addAll(list);
        } else {
            for (int i = 0; list != null && i < list.size(); i++) {
                VarContext vc = add2list(key, list.get(i));
                // Example at depth 0 with two elements: the first child gets index=0, seq=1,
                // odd=true, the second index=1, seq=2, odd=false; at depth 1 the names are index1,
                // seq1, odd1. Set after add2list, they override same-named keys copied from a Map
                // element.
                if(depth==0){
                    vc.setVar("index", i);
                    vc.setVar("seq", i + 1);
                    vc.setVar("odd", (i + 1) % 2 == 1);
                }else{
                    vc.setVar("index"+depth, i);
                    vc.setVar("seq"+depth, i + 1);
                    vc.setVar("odd"+depth, (i + 1) % 2 == 1);
                }
            }
        }
    }

    public void setChildren(String key, List list) {
        this.setList(key, list);
    }

    public void createList(String key, List list) {
        this.setList(key, list);
    }

    public VarContext add2list(String key, Object obj) {
        if(depth==0){
            return add2list(key, obj, "item");
        }else{
            return add2list(key, obj, "item"+depth);
        }
    }

    /**
     * The item value is stored first, so a Map element's entries copied by setObject can overwrite
     * it; a List element becomes a nested child list through setVar.
     */
    private VarContext add2list(String key, Object obj, String item) {
        VarContext vs = this.createChild(key);
        vs.setVar(item, obj);
        vs.setObject(obj);
        return vs;
    }

     Object formatter;

    /**
     * The nearest non-null formatter up the chain wins, so one set on the root serves every
     * descendant that sets none.
     */
    public Object getFormatter() {
        if (this.formatter != null) {
            return this.formatter;
        } else if (this.parent != null) {
            return this.parent.getFormatter();
        }
        return null;
    }

    public void setFormatter(Object formatter) {
        this.formatter = formatter;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public Object get(Object key) {
        return this.getVar((String) key);
    }

    @Override
    public String toString() {
        if (this.object != null) {
            return this.object.toString();
        }
        return super.toString();
    }
}
