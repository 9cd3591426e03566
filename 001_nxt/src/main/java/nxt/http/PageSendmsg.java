/*
 * Shows the private-message form and queues a sent message as a "pm" action holding plaintext text
 * and recipient. The publish handler's preprocess later encrypts it before it is sent.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.PriMsg;

import org.json.JSONObject;

public class PageSendmsg implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {
    static PageSendmsg instance = new PageSendmsg();

    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        if (uid == null) {
            // Not logged in: the login prompt page is rendered in place of the form.
            APIServlet.writepage(resp, "tologin.html", root); // not logged in
            return;
        }

        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));

        String to = req.getParameter("to");
        // The "to" parameter is passed through to prefill the recipient and may be null.
        root.setVar("to", to);

        APIServlet.writepage(resp, "sendmsg.html", root);
    }


    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String txt = req.getParameter("txt");
        String to = req.getParameter("to");

        String uid = UtilPage.getLogin(req);
        if (uid == null) {
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
        // The text goes through the empty check and the text check before anything is queued.
        UtilPage.checkEmpty(req, txt);
        UtilPage.checkText(req, txt);

        Action a = new Action();
        a.setAccount(uid);
        a.setType("pm");

        JSONObject jo = new JSONObject();
        jo.put("pm", txt);
        // The recipient is stored as given; it is not checked here.
        jo.put("to", to);

        a.setJsonstr(jo.toString());
        // The message is only queued; the user's publish step sends it.
        Action.insert(a);

        JSONObject result = new JSONObject();
        result.put("result", 1);
        return result;
    }
}
