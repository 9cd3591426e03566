/*
 * Renders fans.html for the account named in parameter "p". The page shows that account's profile,
 * its follower and following counts, its list of followers, and whether the signed-in user follows
 * it.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Action;
import nxt.Follow;
import nxt.PriMsg;

public class PageFans implements APIServlet.UIRequestHandler {
  
  static PageFans instance = new PageFans();

	@Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp,
      VarContext root) throws ServletException, IOException {
		String uid = UtilPage.getLogin(req , root);
		String person = req.getParameter("p");
		if( uid!=null ){
		  root.setVar("pcnt", Action.accountCount(uid));
		  root.setVar("unread", PriMsg.unread(uid));
		}
		Account acc = Account.get(person);
		// When no account record is found, the raw parameter is used as both id and name, so the
		// template still has something to show.
		if( acc.getAccount()==null ){
		  acc.setAccount(person);
		  acc.setName(person);
		}
    // uid may be null here, for a visitor who is not signed in.
    Follow f = new Follow();
    f.setAccount(uid);
    f.setFollow(person);
    root.setVar("isfollow" , Follow.exist(f));
		
		List<Follow> list = Follow.getFans(person);
		root.setVar("a",acc);
    root.setVar("fans", Follow.getFansCount(person) );
    root.setVar("flws", Follow.getFollowCount(person) );
    root.setVar("list", list);
    APIServlet.writepage(resp , "fans.html" , root);
	}

}
