/*
 * Decrypts the logged-in account's private messages with a passphrase and keeps the plain text in
 * the HTTP session. The page handler renders passphrase.html with the usual header counts and an
 * optional return URL. The API handler checks that the passphrase resolves to the logged-in
 * account, then walks the received and the sent messages and decrypts each one not yet held in the
 * session map "msgs". The inbox page tests that same attribute before marking messages read.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nxt.Action;
import nxt.Constants;
import nxt.PriMsg;
import nxt.peer.UtilPeer;
import nxt.util.Convert;

import org.json.JSONObject;

public class PagePassphrase implements APIServlet.UIRequestHandler,APIServlet.APIRequestHandler {

    static PagePassphrase instance = new PagePassphrase();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid != null){
            root.setVar("pcnt", Action.accountCount(uid));
            root.setVar("unread", PriMsg.unread(uid));
        }

        String r = req.getParameter("r");
        if("1".equals(r)){
            String referer = req.getHeader("Referer");
            root.setVar("rurl", referer);
        }

        root.setVar("istestnet", Constants.ISTESTNET);
        APIServlet.writepage(resp, "passphrase.html", root);
    }
    
    @Override
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {

        String uid = UtilPage.getLogin(req);
        if(uid == null){
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
		
        try {
            String passphrase = req.getParameter("passphrase");
            
            if("".equals(passphrase)){ 
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }
            
            // the passphrase must belong to the logged-in account
            JSONObject acc = UtilPeer.postApi(
                    "getAccountId",
                    "secretPhrase",passphrase);
            // uid is the unprefixed id, so the test is whether accountRS contains it; a phrase for
            // any other account fails.
            if(acc.getString("accountRS").indexOf(uid) < 0){
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }
            
            // decrypted private messages are cached in the session by db id
            HttpSession session = req.getSession();
            // A single map lives in the session. It is created on first use and only ever added to
            // by later calls, never replaced.
            Map<Long,String> msgs = (Map<Long,String>)session.getAttribute("msgs");
            if(msgs == null){
                msgs = new HashMap<Long,String>();
                session.setAttribute("msgs", msgs);
            }
            
            List<PriMsg> pms = PriMsg.to(uid);
            for (PriMsg pm : pms) {
                // Messages that are already decrypted are skipped, so repeated calls only process
                // new ones.
                if(msgs.containsKey(pm.getDbid())){
                    continue;
                }
                // For received messages the other party passed to decrypt is the sender.
                String msg = Convert.decrypt(pm, pm.getFrom(), passphrase);
                // A null result is not cached, so that message is tried again on the next call.
                if(msg != null){
                    msgs.put(pm.getDbid(), msg);
                }
            }
            
            pms = PriMsg.from(uid);
            for (PriMsg pm : pms) {
                if(msgs.containsKey(pm.getDbid())){
                    continue;
                }
                // For sent messages the other party is the recipient, which is why getTo is used
                // here instead of getFrom.
                String msg = Convert.decrypt(pm, pm.getTo(), passphrase);
                if(msg != null){
                    msgs.put(pm.getDbid(), msg);
                }
            }
            
            JSONObject result = new JSONObject();
            result.put("result", 1);
            return result;

        } catch (Exception e) {
            // Any failure, such as a peer error or a missing accountRS key, becomes an
            // IOException. Messages decrypted before the failure stay in the session.
            throw new IOException(e);
        }
    }
}
