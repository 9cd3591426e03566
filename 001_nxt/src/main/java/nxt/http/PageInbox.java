/*
 * Renders inbox.html with the private messages sent to the logged-in account, and redirects to the
 * find page when nobody is logged in.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.PriMsg;

public class PageInbox implements APIServlet.UIRequestHandler {

    static PageInbox instance = new PageInbox();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid == null){
            resp.sendRedirect("do?req=find");
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        // unread is computed before PriMsg.read runs below, so this render still shows the count
        // from before the marking.
        root.setVar("unread", PriMsg.unread(uid));
        
        List<PriMsg> list = PriMsg.to(uid);
        // messages count as read only once they have been decrypted into the session
        if(req.getSession().getAttribute("msgs") != null){
            PriMsg.read(uid);
        }

        // Exactly one of list or nomessages is set, so the template can branch on whichever is
        // present.
        if(list.size() > 0){
            root.setVar("list", list);
        }
        else{
            root.setVar("nomessages", true);
        }
        APIServlet.writepage(resp, "inbox.html", root);
    }


}
