/*
 * Handles forwarding an external link. The page handler strips the fragment, derives the link's id
 * through HashId, and renders linkfwd.html. The API handler stores an Action of type "fwd" whose
 * JSON names either an existing post or the raw link.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Message;
import nxt.PriMsg;
import nxt.util.HashId;

import org.json.JSONObject;

public class PageLinkFwd implements APIServlet.UIRequestHandler,APIServlet.APIRequestHandler {

    static PageLinkFwd instance = new PageLinkFwd();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req, root);
        if(uid == null){
            APIServlet.writepage(resp, "tologin.html", root);
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));
        
        String link = req.getParameter("link");
        String title = req.getParameter("title");
        
        // strip the fragment so every anchor of a page shares one id
        int ind = link.indexOf('#');
        // For example, "page#top" becomes "page", so all anchors of one page map to the same id; a
        // link beginning with '#' is kept whole.
        if(ind > 0){
            link = link.substring(0, ind);
        }
        
        String id = HashId.getHashId4Link(link);
        root.setVar("link", link);
        root.setVar("linktitle", title);
        root.setVar("id", id);
        APIServlet.writepage(resp, "linkfwd.html", root);
    }
    
    @Override
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {

        String uid = UtilPage.getLogin(req);
        if(uid == null){
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
        
        String fwd = req.getParameter("fwd");
        String txt = req.getParameter("txt");
        String link = req.getParameter("link");
        String title = req.getParameter("title");
        // Unlike the comment handler, checkEmpty is not called on txt here; only checkText runs.
        UtilPage.checkText(req, txt);
        
        // iscmt is required and must parse as an int; otherwise a NumberFormatException ends the
        // request before any Action is inserted.
        int iscmt = Integer.parseInt(req.getParameter("iscmt"));
        
        Message m = Message.get(fwd);
        boolean exist = (m.getId() != null);

        Action a = new Action();
        a.setAccount(uid);
        a.setType("fwd");
        
        JSONObject jo = new JSONObject();
        // fwd holds the post id when Message.get finds a post and the link otherwise. m itself is
        // never null; only its id can be.
        jo.put("fwd", exist ? fwd : link);
        if(!title.equals(m.getRefdesc())){
            jo.put("title", title);
        }
        jo.put("txt", txt);
        // iscmt is written as 1 only when it is requested; otherwise the key is absent from the
        // stored JSON.
        if(iscmt == 1){
            jo.put("iscmt",1);
        }
        
        a.setJsonstr(jo.toString());
        Action.insert(a);
        
        // The reply only confirms the insert and carries no id for what was stored.
        JSONObject result = new JSONObject();
        result.put("result", 1);
        return result;
    }

}
