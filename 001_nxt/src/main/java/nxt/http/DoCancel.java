/*
 * Handles the API "cancel" request for a logged-in user: it cancels the follow of target f, clears
 * earlier follow and cancel actions for that pair, and records a new cancel action carrying
 * {"cancel": f}. Unlike DoFollow it does not check whether the follow exists, so it runs the same
 * way on every call.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Follow;

import org.json.JSONObject;

public class DoCancel implements APIServlet.APIRequestHandler {
  static DoCancel instance = new DoCancel();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {
    String f = req.getParameter("f");

    String uid = UtilPage.getLogin(req);

    // The exception message is localized, and doPost returns it as errorDescription with errorCode
    // 1.
    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));

    Follow follow = new Follow();
    follow.setAccount(uid);
    follow.setFollow(f);
    Follow.cancel(follow);
    // Both action types are passed for this account and target before the insert below, the same
    // sequence DoFollow uses.
    Action.deleteType(uid, "follow", f);
    Action.deleteType(uid, "cancel", f);
    Action a = new Action();
    a.setAccount(uid);
    a.setType("cancel");
    a.setRid(f);
    JSONObject jo = new JSONObject();
    jo.put("cancel", f);
    a.setJsonstr(jo.toString());
    Action.insert(a);

    JSONObject result = new JSONObject();
    result.put("result", 1);
    return result;
  }

}
