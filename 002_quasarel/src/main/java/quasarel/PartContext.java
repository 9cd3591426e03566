package quasarel;

import quasarel.util.UtilEl;

import java.io.PrintWriter;

/**
 * 允许嵌套变量组内访问另一个变量组看起来有点绕口，举例说明<br>
 * web页有用户列表,使用API得到了一个组，每组两个变量userID,userName<br>
 * 
 * <br>
 * 则模板可以这样写<br>
 * <br>
 * &lt;!-- begin list:list--&gt;<br>
 * &lt;!-- begin context:user --&gt;<br>
 * 用户编号:${userid}<br>
 * 用户名称:${username}<br>
 * &lt;!-- end context --&gt;<br>
 * 查看......<br>
 * &lt;!-- end list --&gt; <br>
 */
public class PartContext extends IETemplate {
	IETemplate et = null;
	String name = null;

	public PartContext(String _name, IETemplate _et) {
		name = _name;
		et = _et;
	}

	@Override
	public void write(IVarContext vs, PrintWriter pw) {
		UtilEl.getVarname(name);
		// The body renders against the resolved value alone. A value that is not an IVarContext
		// fails the cast.
		IVarContext varvalue = (IVarContext) UtilEl.getValue(vs, name);

		et.write(varvalue, pw);
	}
}
