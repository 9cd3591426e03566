/*
 * Handles the API "reply" request: a logged-in user's text is checked by checkEmpty and checkText
 * and stored as a "comment" action with JSON {"cmt": re, "txt": txt} plus "isfwd" when that flag
 * is 1.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;

import org.json.JSONObject;

public class DoReply implements APIServlet.APIRequestHandler {
  static DoReply instance = new DoReply();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {

    String uid = UtilPage.getLogin(req);
    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));

    String re = req.getParameter("re");
    String txt = req.getParameter("txt");

    // A missing or non-numeric isfwd throws NumberFormatException, which doPost turns into
    // errorCode 1.
    int isfwd = Integer.parseInt(req.getParameter("isfwd"));

    UtilPage.checkEmpty(req, txt);
    UtilPage.checkText(req, txt);

    Action a = new Action();
    a.setAccount(uid);
    a.setType("comment");

    JSONObject jo = new JSONObject();
    jo.put("cmt", re);
    jo.put("txt", txt);
    // For example, isfwd=1 adds "isfwd":1, while isfwd=0 leaves the key out.
    if (isfwd == 1)
      jo.put("isfwd", isfwd);

    a.setJsonstr(jo.toString());
    Action.insert(a);
    JSONObject result = new JSONObject();
    result.put("result", 1);
    return result;
  }
}
