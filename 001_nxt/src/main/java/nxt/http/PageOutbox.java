/*
 * Renders outbox.html with the private messages the logged-in account has sent, and redirects to
 * the find page when nobody is logged in.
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

public class PageOutbox implements APIServlet.UIRequestHandler {

    static PageOutbox instance = new PageOutbox();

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
        
        // Unlike the inbox, listing sent messages marks nothing as read.
        List<PriMsg> list = PriMsg.from(uid);
        // Exactly one of list or nomessages is set, so the template branches on whichever is
        // present.
        if(list.size() > 0){
            root.setVar("list", list);
        }
        else{
            root.setVar("nomessages", true);
        }
        APIServlet.writepage(resp, "outbox.html", root);
    }

}
