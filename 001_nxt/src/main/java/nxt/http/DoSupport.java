/*
 * Handles the API "support" request: a logged-in user supports message msgid once. The first time,
 * it inserts the support row, calls Message.supportcount for the message and records a "support"
 * action with rid msgid. A repeat answers with a localized errorDescription instead.
 */
package nxt.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Message;
import nxt.Support;

import org.json.JSONObject;

public class DoSupport implements APIServlet.APIRequestHandler {
  static DoSupport instance = new DoSupport();

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {

    String msgid = req.getParameter("msgid");
    String uid = UtilPage.getLogin(req);

    if (uid == null)
      throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));

    Support s = new Support();
    s.setMsgid(msgid);

    s.setAccount(uid);
    JSONObject result = new JSONObject();
    // A duplicate returns errorDescription without a "result" key and without errorCode, so
    // clients tell the outcomes apart by which key is present.
    if (Support.exist(s)) {
      result
          .put("errorDescription", UtilPage.getLangMsg(req, "Supported"));
    } else {
      Support.insert(s);
      Message.supportcount(msgid);
      Action a = new Action();
      a.setAccount(uid);
      a.setType("support");
      // rid carries the target message id, as DoFollow and DoCancel do with their target account.
      a.setRid(msgid);
      JSONObject jo = new JSONObject();
      jo.put("support", msgid);
      a.setJsonstr(jo.toString());
      Action.insert(a);
      result.put("result", 1);
    }

    return result;

  }
}
