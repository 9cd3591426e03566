/*
 * Renders find.html with the messages from Message.recents, plus the signed-in user's counters
 * when someone is signed in.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Message;
import nxt.PriMsg;

public class PageFind implements APIServlet.UIRequestHandler {
  
  static PageFind instance = new PageFind();

  
	@Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp,
      VarContext root) throws ServletException, IOException {
		String uid = UtilPage.getLogin(req , root);
	    if( uid!=null ){
	      root.setVar("pcnt", Action.accountCount(uid));
	      root.setVar("unread", PriMsg.unread(uid));
	    }
	    
	    List<Message> list = Message.recents();
	    for( Message msg: list ){
		    // add2list returns a per-message context for the "list" entry, and checkTweetRef works
		    // on that context, so it must come after.
		    VarContext vc = root.add2list("list", msg);
		    UtilPage.checkTweetRef(vc , msg);
	    }
	    APIServlet.writepage(resp , "find.html" , root);
	}

}
