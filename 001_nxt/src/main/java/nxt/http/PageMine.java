/*
 * Renders mine.html, the logged-in account's own profile with its posts and its fan and follow
 * counts. Visitors who are not logged in are redirected to the login page.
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
import nxt.Message;
import nxt.PriMsg;

public class PageMine implements APIServlet.UIRequestHandler {

    static PageMine instance = new PageMine();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid == null){
            resp.sendRedirect("do?req=login");
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));
        
        Account acc = Account.get(uid);
        // Without a stored record, the id is used as both account and name so the profile still
        // renders.
        if(acc.getAccount() == null){
            acc.setAccount(uid);
            acc.setName(uid);
        }
        List<Message> list = Message.myPosts(uid);

        root.setVar("a", acc);
        root.setVar("fans", Follow.getFansCount(uid));
        root.setVar("flws", Follow.getFollowCount(uid));
        for (Message msg : list) {
            // Each post is added through its own child context, so checkTweetRef attaches its
            // values per entry.
            VarContext vc = root.add2list("list", msg);
            UtilPage.checkTweetRef(vc, msg);
        }
        APIServlet.writepage(resp, "mine.html", root);
   
    }

}
