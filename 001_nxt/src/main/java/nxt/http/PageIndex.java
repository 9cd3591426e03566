/*
 * Renders index.html, the feed that Message.personIndex builds for the logged-in account, and
 * redirects visitors who are not logged in to the find page.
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

public class PageIndex implements APIServlet.UIRequestHandler {

    static PageIndex instance = new PageIndex();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid == null){
            resp.sendRedirect("do?req=find");
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));
        
        List<Message> list = Message.personIndex(uid);
        if(list.size() > 0){
            for (Message msg : list) {
                // Each post gets its own child context from add2list, so checkTweetRef writes its
                // values for that entry rather than onto the page root.
                VarContext vc = root.add2list("list", msg);
                UtilPage.checkTweetRef(vc, msg);
            }
        }
        else{
            // With no posts the list variable is never created and nofollows is set instead.
            root.setVar("nofollows", true);
        }
        
        APIServlet.writepage(resp, "index.html", root);
    }


}
