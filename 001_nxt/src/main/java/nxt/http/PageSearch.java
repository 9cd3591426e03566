/*
 * Searches messages for the query text and, when the query names an account, shows that account's
 * profile with its follower and following counts. An "ARDOR-" prefix selects lookup by account id,
 * and any other text is looked up as a name.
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

public class PageSearch implements APIServlet.UIRequestHandler {
    static PageSearch instance = new PageSearch();

    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        if (uid != null) {
            root.setVar("pcnt", Action.accountCount(uid));
            root.setVar("unread", PriMsg.unread(uid));
        }

        String q = req.getParameter("q");
        if (q == null) {
            // A missing query is treated as an empty string, so the rest of the method never sees
            // null.
            q = "";
        }

        Account acc = new Account();
        if (q.toUpperCase().startsWith("ARDOR-")) {
            // The prefix check ignores case, and only queries longer than 12 characters are used;
            // "ard-"style short input such as "ARDOR-ABC" leaves an empty Account and no profile.
            // "ardor-abcd-efgh" becomes the id "ABCD-EFGH".
            if (q.length() > 12) {
                acc = Account.get(q.toUpperCase().substring(6));
                if (acc.getAccount() == null) {
                    acc.setAccount(q.toUpperCase().substring(6));
                }
            }

        } else {
            acc = Account.getByName(q);
        }

        // The profile variables are set only when a lookup produced an account id.
        if(acc.getAccount() != null) {
            root.setVar("fans", Follow.getFansCount(acc.getAccount()));
            root.setVar("flws", Follow.getFollowCount(acc.getAccount()));
            root.setVar("a", acc);
        }


        List<Message> list = Message.query(q);
        for (Message msg : list) {
            // Each message gets its own list-entry context, so checkTweetRef writes to that entry
            // and not to the page.
            VarContext vc = root.add2list("list", msg);
            UtilPage.checkTweetRef(vc, msg);
        }

        root.setVar("q", q);


        APIServlet.writepage(resp, "search.html", root);
    }
}
