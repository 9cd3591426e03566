/*
 * Shows one message with its comments and its sender's account; login is optional and only adds
 * the queued-action and unread counts.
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
import nxt.Message;
import nxt.PriMsg;

public class PageReplys implements APIServlet.UIRequestHandler {
    static PageReplys instance = new PageReplys();

    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        if (uid != null) {
            root.setVar("pcnt", Action.accountCount(uid));
            root.setVar("unread", PriMsg.unread(uid));
        }

        String id = req.getParameter("id");
        Message post = Message.get(id);
        // Whatever checkTweetRef adds is set on the root context, next to the message's own fields
        // from setObject.
        UtilPage.checkTweetRef(root, post);

        String person = post.getSender();
        Account acc = Account.get(person);
        // A sender with no stored account gets its id as both account and name.
        if (acc.getAccount() == null) {
            acc.setAccount(person);
            acc.setName(person);
        }

        List list = Message.comments(id);

        root.setVar("a", acc);
        root.setObject(post);
        root.setVar("list", list);


        APIServlet.writepage(resp, "replys.html", root);
    }
}
