/*
 * Returns the stored message of one transaction as JSON, either as text or in Convert.toHexString
 * form. The page route serves the same lookup as a raw text body.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.History;
import nxt.util.Convert;

import org.json.JSONObject;

public class PageData implements APIServlet.UIRequestHandler ,APIServlet.APIRequestHandler {

  static PageData instance = new PageData();
  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp,
      VarContext root) throws ServletException, IOException {
    // Reuses the JSON handler and writes its text as plain UTF-8, so both routes return the same
    // body.
    JSONObject jo = processRequest(req,resp);
    resp.setContentType("text/plain; charset=UTF-8");
    resp.getWriter().write(jo.toString());
    resp.getWriter().flush();
  }

  @Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {
    String txid = req.getParameter("transaction");
    JSONObject jo = new JSONObject();
    // Only a missing parameter is caught here; any non-null value, even an empty one, goes on to
    // the lookup.
    if( txid == null ){
      jo.put("error", "Miss param: txid");
      return jo;
    }
    History his = History.get(txid);
    // A null or zero-length message is reported as "No data".
    if( his.getMessage()!=null && his.getMessage().length>0 ){
      jo.put("transaction", his.getTxid());
      // When the istext flag is 1 the bytes are decoded as UTF-8. Any other value sends them
      // through Convert.toHexString, and isText tells the client which form it received.
      jo.put("message", his.getIstext()==1 ? new String(his.getMessage() , "UTF-8") : Convert.toHexString(his.getMessage()));
      jo.put("isText", his.getIstext()==1);
    }else{
      jo.put("error", "No data");
    }
    return jo;
  }

}
