/*
 * Serves the follow page and handles follow requests for the account named in the "f" parameter.
 * The page handler reads the login, adds the header counts when someone is logged in, and tells
 * follow.html whether the viewer already follows that account. The API handler requires a login.
 * It then either records the follow locally or, after checking that the passphrase resolves to the
 * logged-in account, sends an asset transfer through the peer API carrying the message FOLLOW.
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

public class PageFollow implements APIServlet.UIRequestHandler,APIServlet.APIRequestHandler {

    static PageFollow instance = new PageFollow();

    /**
     * Rendering does not require a login: with uid null the header counts are skipped, but the
     * follow lookup still runs with a null account.
     */
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        String person = req.getParameter("f");
        
        if(uid != null){
            root.setVar("pcnt", Action.accountCount(uid));
            root.setVar("unread", PriMsg.unread(uid));
        }
        Follow f = new Follow();
        f.setAccount(uid);
        f.setFollow(person);
        root.setVar("isfollow", Follow.exist(f));
        root.setVar("person", person);

        // The Referer header is passed on as rurl and is null when the browser sends none.
        String referer = req.getHeader("Referer");
        root.setVar("rurl", referer);
        
        APIServlet.writepage(resp, "follow.html", root);
    }
    
    @Override
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
       
        String f = req.getParameter("f");
        String uid = UtilPage.getLogin(req);
        if(uid == null){
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
        
        // Any value of local, even an empty one, takes this path. Only the local Follow record is
        // written and no transfer is made.
        if(req.getParameter("local") != null){
            Follow follow = new Follow();
            follow.setAccount(uid);
            follow.setFollow(f);
            Follow.record(follow);
            
            JSONObject result = new JSONObject();
            result.put("result", 1);
            return result;
        }
        try {
            String amnt = req.getParameter("amnt");
            String passphrase = req.getParameter("passphrase");
            if("".equals(passphrase)){
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }

            // the passphrase must belong to the logged-in account
            JSONObject acc = UtilPeer.postApi(
                    "getAccountId",
                    "secretPhrase",passphrase);
            // indexOf is used rather than equals because uid is the id without its prefix while
            // accountRS includes it. A phrase for another account gives -1 and is rejected.
            if(acc.getString("accountRS").indexOf(uid) < 0){
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }
            
            // The recipient is the followed id with the prefix added back, and quantityQNT is the
            // raw amnt string passed through unchecked. Fee and deadline are fixed values.
            BasicNameValuePair nv00 = new BasicNameValuePair("chain", "2");
            BasicNameValuePair nv0 = new BasicNameValuePair("recipient", "ARDOR-"+f);
            
            BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase", passphrase);
            
            BasicNameValuePair nv2 = new BasicNameValuePair("asset", Constants.ASSET);
            BasicNameValuePair nv3 = new BasicNameValuePair("quantityQNT", amnt);
            BasicNameValuePair nv4 = new BasicNameValuePair("feeNQT", "10000000");
            BasicNameValuePair nv5 = new BasicNameValuePair("message", "FOLLOW");
            BasicNameValuePair nv6 = new BasicNameValuePair("deadline", "60");
            
            JSONObject res = UtilPeer.postApi(
                    "transferAsset", 
                    nv00,nv0,nv1,nv2,nv3,nv4,nv5,nv6);
            
            // A peer error is returned to the caller unchanged, so the client sees the peer's
            // errorCode object instead of a success result.
            if(res.has("errorCode")){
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
