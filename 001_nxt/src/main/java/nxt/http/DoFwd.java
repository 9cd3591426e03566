/*
 * Handles the API "fwd" request: once the user is logged in, it checks the text and stores a "fwd"
 * action whose JSON holds the forwarded id, the text and, only when requested, the iscmt flag.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;

import org.json.JSONObject;

public class DoFwd implements APIServlet.APIRequestHandler {
  static DoFwd instance = new DoFwd();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {
    String uid = UtilPage.getLogin(req);
    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
    String fwd = req.getParameter("id");

    String txt = req.getParameter("txt");

    // A missing or non-numeric iscmt makes parseInt throw NumberFormatException, which doPost
    // reports as errorCode 1; the login check above runs first.
    int iscmt = Integer.parseInt(req.getParameter("iscmt"));

    // Only checkText is applied here; DoReply and DoTweet also call checkEmpty.
    UtilPage.checkText(req, txt);
    Action a = new Action();
    a.setAccount(uid);
    a.setType("fwd");

    JSONObject jo = new JSONObject();
    jo.put("fwd", fwd);
    jo.put("txt", txt);
    // Only the value 1 is stored; 0 or any other number leaves the key out of the JSON.
    if (iscmt == 1)
      jo.put("iscmt", iscmt);

    a.setJsonstr(jo.toString());

    Action.insert(a);

    JSONObject result = new JSONObject();
    result.put("result", 1);
    return result;
  }
}
