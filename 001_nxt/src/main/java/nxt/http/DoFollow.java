/*
 * Handles the API "follow" request: when the logged-in user does not yet follow f, it records the
 * follow, clears earlier follow and cancel actions for the pair, and inserts a follow action with
 * {"follow": f}. A repeated follow skips all of this but still answers {"result": 1}.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Follow;

import org.json.JSONObject;

public class DoFollow implements APIServlet.APIRequestHandler {
  static DoFollow instance = new DoFollow();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {

    String f = req.getParameter("f");

    String uid = UtilPage.getLogin(req);

    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));

    Follow follow = new Follow();
    follow.setAccount(uid);
    follow.setFollow(f);
    // The existence check keeps a second request for the same pair from writing a duplicate follow
    // row or action.
    if (!Follow.exist(follow)) {
      Follow.record(follow);
      Action.deleteType(uid, "follow", f);
      Action.deleteType(uid, "cancel", f);
      Action a = new Action();
      a.setAccount(uid);
      a.setType("follow");
      a.setRid(f);
      JSONObject jo = new JSONObject();
      jo.put("follow", f);
      a.setJsonstr(jo.toString());
      Action.insert(a);
    }
    JSONObject result = new JSONObject();
    result.put("result", 1);
    return result;
  }
}
