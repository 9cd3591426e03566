/*
 * Renders follows.html for the account in "p", with the list from Follow.getFollows, its fan and
 * follow counts, and whether the logged-in viewer follows it. Visitors who are not logged in can
 * still view the page; only the header counts are left out.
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

public class PageFollows implements APIServlet.UIRequestHandler {

    static PageFollows instance = new PageFollows();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        String person = req.getParameter("p");
        
        if(uid != null){
            root.setVar("pcnt", Action.accountCount(uid));
            root.setVar("unread", PriMsg.unread(uid));
        }
        // Account.get must return an object even for unknown ids, because getAccount is called on
        // the result directly. A missing record is filled with the raw id as both account and name
        // so the template has something to show.
        Account acc = Account.get(person);
        if(acc.getAccount() == null){
            acc.setAccount(person);
            acc.setName(person);
        }
        Follow f = new Follow();
        f.setAccount(uid);
        f.setFollow(person);
        root.setVar("isfollow", Follow.exist(f));
        
        List<Follow> list = Follow.getFollows(person);
        root.setVar("a", acc);
        root.setVar("fans", Follow.getFansCount(person));
        root.setVar("flws", Follow.getFollowCount(person));

        root.setVar("list", list);
        APIServlet.writepage(resp, "follows.html", root);
    }
    
}
