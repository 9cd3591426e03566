/*
 * Serves the cancel-follow feature in two forms. The page handler fills the template with the
 * signed-in user's counters, whether that user follows the account named in "f", and the Referer
 * as a return URL, then renders cancel.html. The JSON handler has two paths. When "local" is
 * present it only drops the follow from the local store. Otherwise it checks that the passphrase
 * belongs to the signed-in account, then broadcasts the cancel as a one-unit asset transfer whose
 * message is "CANCEL:" plus the target.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Constants;
import nxt.Follow;
import nxt.PriMsg;
import nxt.peer.UtilPeer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PageCancel implements APIServlet.UIRequestHandler ,APIServlet.APIRequestHandler  {
  
  /**
   * Shared single instance. The class has no fields, so requests share no state through it.
   */
  static PageCancel instance = new PageCancel();
  
	@Override
  public void processRequest(HttpServletRequest req, HttpServletResponse resp,
      VarContext root) throws ServletException, IOException {
		String uid = UtilPage.getLogin(req , root);
    String person = req.getParameter("f");
    // Counters are filled only for a signed-in user; visitors who are not signed in still get the
    // page.
    if( uid!=null ){
		  root.setVar("pcnt", Action.accountCount(uid));
		  root.setVar("unread", PriMsg.unread(uid));
    }
    // The probe is built even when uid is null, and Follow.exist gets it as is.
    Follow f = new Follow();
    f.setAccount(uid);
    f.setFollow(person);
    root.setVar("isfollow" , Follow.exist(f));
    root.setVar("person", person);
    // The header may be absent, in which case rurl is set to null.
    String referer = req.getHeader("Referer");
    root.setVar("rurl", referer);
    APIServlet.writepage(resp , "cancel.html" , root);
	}

	@Override
  public JSONObject processRequest(HttpServletRequest req,
      HttpServletResponse resp) throws ServletException, IOException {
    String f = req.getParameter("f");
    
    String uid = UtilPage.getLogin(req);
    // Thrown before the try block, so it reaches the caller as a ServletException rather than
    // wrapped in an IOException.
    if(uid==null) throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
    
    // Any value of "local", even an empty one, takes this path. Only the local follow record is
    // removed and no transaction is sent.
    if (req.getParameter("local") != null) {
      Follow follow = new Follow();
      follow.setAccount(uid);
      follow.setFollow(f);
      Follow.cancel(follow);
      JSONObject result = new JSONObject();
      result.put("result", 1);
      return result;
    }
    
    try{
      String passphrase = req.getParameter("passphrase");
      // Only the empty string is rejected here. A missing parameter (null) goes on to the
      // getAccountId call.
      if ("".equals(passphrase)) {
        return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
      }
      JSONObject acc = UtilPeer.postApi("getAccountId", "secretPhrase", passphrase);
      // The check is containment, not equality: it passes when uid appears anywhere inside the
      // returned accountRS string.
      if (acc.getString("accountRS").indexOf(uid) < 0) {
        return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
      }
      
      BasicNameValuePair nv00 = new BasicNameValuePair("chain", "2");
      
      
      BasicNameValuePair nv0 = new BasicNameValuePair("recipient", Constants.RECIPIENT);
      BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase", passphrase);
      BasicNameValuePair nv2 = new BasicNameValuePair("asset", Constants.ASSET);
      BasicNameValuePair nv3 = new BasicNameValuePair("quantityQNT", "1");
      BasicNameValuePair nv4 = new BasicNameValuePair("feeNQT", "10000000");
      // For f "ABC" the message is "CANCEL:ABC".
      BasicNameValuePair nv5 = new BasicNameValuePair("message", new StringBuilder("CANCEL:").append(f).toString());
      BasicNameValuePair nv6 = new BasicNameValuePair("deadline", "60");
      // The fixed values are sent as strings exactly as written. Only the passphrase, the target
      // and the two constants vary between requests.
      JSONObject res = UtilPeer.postApi("transferAsset", 
      		nv00, nv0, nv1, nv2, nv3, nv4, nv5, nv6);
      
      // On an API error the peer's response is returned unchanged, instead of the localized result
      // object.
      if (res.has("errorCode")) {
        return res;
      }
      JSONObject result = new JSONObject();
      result.put("result", 1);
      result.put("msg", UtilPage.getLangMsg(req, "Published"));
      return result;
    } catch (Exception e) {
      throw new IOException(e);
    }
	}


}
