/*
 * Renders the forward form fwd.html for the post chosen by the "id" parameter; visitors who are
 * not logged in get tologin.html instead. The post's sender is looked up as an Account, falling
 * back to the raw id for its name, and the page also learns whether the viewer follows that
 * sender.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Action;
import nxt.Follow;
import nxt.Message;
import nxt.PriMsg;

public class PageFwd implements APIServlet.UIRequestHandler {

    static PageFwd instance = new PageFwd();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid == null){
            APIServlet.writepage(resp, "tologin.html", root);
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));
        
        String id = req.getParameter("id");
        Message post = Message.get(id);
        
        String person = post.getSender();
        
        Account acc = Account.get(person);
        if(acc.getAccount() == null){
            acc.setAccount(person);
            acc.setName(person);
        }
        Follow f = new Follow();
        f.setAccount(uid);
        f.setFollow(person);
        root.setVar("isfollow", Follow.exist(f));
        root.setVar("a", acc);

        // setObject exposes the post itself as the template's root object, alongside the named
        // variables set above.
        root.setObject(post);
        
        APIServlet.writepage(resp, "fwd.html", root);
    }
    
}
