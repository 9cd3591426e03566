/*
 * Handles comments on an external link. The page handler strips the link's fragment, derives its
 * id through HashId, and renders linkcmts.html with the comments stored under that id. The API
 * handler validates the text and inserts a "comment" Action whose JSON points either at an
 * existing post or at the link itself.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Message;
import nxt.PriMsg;
import nxt.util.HashId;

import org.json.JSONObject;

public class PageLinkCmts implements APIServlet.UIRequestHandler,APIServlet.APIRequestHandler {

    static PageLinkCmts instance = new PageLinkCmts();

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
        // For example, "page#top" becomes "page". Because the test is > 0, a link that starts with
        // '#' keeps its whole text.
        if(ind > 0){
            link = link.substring(0, ind);
        }
        String id = HashId.getHashId4Link(link);
        List list = Message.comments(id);

        root.setVar("link", link);
        root.setVar("linktitle", title);
        root.setVar("id", id);
        root.setVar("list", list);
        
        APIServlet.writepage(resp, "linkcmts.html", root);
    }

    @Override
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req);
        if(uid == null){
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }
        
        String re = req.getParameter("re");
        String txt = req.getParameter("txt");
        String link = req.getParameter("link");
        String title = req.getParameter("title");        
        UtilPage.checkEmpty(req, txt);
        UtilPage.checkText(req, txt);
        
        // isfwd must be a decimal integer; a missing or non-numeric value throws
        // NumberFormatException before anything is stored.
        int isfwd = Integer.parseInt(req.getParameter("isfwd"));
        
        Message m = Message.get(re);
        // The code expects Message.get never to return null: an unknown re gives an object whose
        // id is null.
        boolean exist = (m.getId() != null);

        Action a = new Action();
        a.setAccount(uid);
        a.setType("comment");
        
        JSONObject jo = new JSONObject();
        // cmt holds re when it names a known post and the link otherwise, so a single key covers
        // both targets.
        jo.put("cmt", exist ? re : link);
        // The title is stored only when it differs from the post's refdesc, and it must be
        // non-null at this point.
        if(!title.equals(m.getRefdesc())){
            jo.put("title", title);
        }
        jo.put("txt", txt);
        // isfwd is written only when it equals 1; any other number leaves the key out of the
        // stored JSON.
        if(isfwd == 1){
            jo.put("isfwd", isfwd);
        }
        
        a.setJsonstr(jo.toString());
        Action.insert(a);
        
        JSONObject result = new JSONObject();
        result.put("result", 1);
        return result;
    }

}
