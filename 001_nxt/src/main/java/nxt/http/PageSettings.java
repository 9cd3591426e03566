/*
 * Shows the account settings page and saves a new nickname and description. Each value is written
 * to the local account record at once and queued as an action for the next publish. Name and
 * description are handled independently, and either may be absent from a request.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Action;

import org.json.JSONObject;

public class PageSettings implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {
    static PageSettings instance = new PageSettings(); 
    
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        // Not logged in: the login prompt page is rendered in place of settings.
        if(uid==null) {
            APIServlet.writepage(resp, "tologin.html", root); // not logged in
            return;
        } 

        root.setVar("pcnt", Action.accountCount(uid));

        Account acc = Account.get(uid);
        // The account's fields are exposed directly on the template root.
        root.setObject(acc);
        APIServlet.writepage(resp, "settings.html", root);
    }

    
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String uid = UtilPage.getLogin(req);
        if (uid == null) {
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
        
        String name = req.getParameter("name");
        if(name != null) {
            // A name failing checkName stops the request here, so a description sent in the same
            // request is not saved.
            if (!UtilPage.checkName(name)) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "valid.nick.pls"));
            }

            Account ac = new Account();
            ac.setAccount(uid);
            ac.setName(name);
            ac.setLocalname(name); 
            // The uniqueness check runs on a record that carries both the name and uid.
            if (!Account.checkNameUnique(ac)) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "nick.used"));
            }
            
            Account.setLocalName(ac);
            
            // Any queued nickname action is deleted before the new one is inserted, so at most one
            // nickname change waits to be published.
            Action.deleteType(uid, "nickname");
            Action a = new Action();
            a.setAccount(uid);
            a.setType("nickname");
            JSONObject jo = new JSONObject();
            jo.put("nickname", name);
            
            a.setJsonstr(jo.toString());
            Action.insert(a);
        }
        
        String desc = req.getParameter("desc");
        if(desc != null) {
            // A description only goes through the text check before it is saved locally.
            UtilPage.checkText(req, desc);

            Account ac = new Account();
            ac.setAccount(uid);
            ac.setDescription(desc);
            Account.setAccountDesc(ac);

            // As with the nickname, the queued description is replaced, not added to.
            Action.deleteType(uid, "acntdesc");
            Action a = new Action();
            a.setAccount(uid);
            a.setType("acntdesc");
            JSONObject jo = new JSONObject();
            jo.put("acntdesc", desc);

            a.setJsonstr(jo.toString());
            Action.insert(a);
        }
        
        // A request with neither name nor desc changes nothing and still returns result 1.
        JSONObject result = new JSONObject();
        result.put("result", 1);
        return result;
    }    
}
