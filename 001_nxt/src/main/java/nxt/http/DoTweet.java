/*
 * Handles the API "tweet" request: once the user is logged in and the text passes checkEmpty and
 * checkText, it inserts a "tweet" action with JSON {"tweet": txt} and answers {"result": 1}.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;

import org.json.JSONObject;

public class DoTweet implements APIServlet.APIRequestHandler {
  static DoTweet instance = new DoTweet();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {

    String txt = req.getParameter("txt");
    String uid = UtilPage.getLogin(req);

    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));

    // These checks run after the login check, so an anonymous empty post gets the login error
    // first.
    UtilPage.checkEmpty(req, txt);
    UtilPage.checkText(req, txt);

    Action a = new Action();
    a.setAccount(uid);
    a.setType("tweet");
    JSONObject jo = new JSONObject();
    jo.put("tweet", txt);

    a.setJsonstr(jo.toString());

    Action.insert(a);

    JSONObject result = new JSONObject();
    result.put("result", 1);
    return result;
  }

}
