/*
 * Shows the login page and logs an account in by setting a cookie. The page handler sends a user
 * who is already logged in to the index; otherwise it renders login.html, passing the Referer as
 * rurl when r is 1. The API handler turns either a prefixed account address or a nickname into the
 * bare account id and stores that id in the uid cookie.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Constants;

import org.json.JSONObject;

public class PageLogin implements APIServlet.UIRequestHandler,APIServlet.APIRequestHandler {

    static PageLogin instance = new PageLogin();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {
        
        String uid = UtilPage.getLogin(req);
        if(uid != null && uid.length() > 0){
            resp.sendRedirect("do?req=index");
            return;
        }
        
        String r = req.getParameter("r");
        if("1".equals(r)){
            String referer = req.getHeader("Referer");
            root.setVar("rurl", referer);
        }

        root.setVar("istestnet", Constants.ISTESTNET);
        APIServlet.writepage(resp, "login.html", root);
    }
    
    @Override
    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException 
    {
       
        String accountrs = req.getParameter("account");
        String account = accountrs.toUpperCase();
        if(account.startsWith("ARDOR-")){
            // A length of 26 with the last dash at index 20 matches a 6-character prefix followed
            // by groups of 4, 4, 4 and 5 characters. substring(6) then keeps the 20-character id,
            // e.g. the prefix plus "AAAA-BBBB-CCCC-DDDDD" yields "AAAA-BBBB-CCCC-DDDDD".
            if(account.length() != 26 
                    || (account.lastIndexOf("-")) != 20
                    ){
                return JSONResponses.error(UtilPage.getLangMsg(req, "invalid.account.id"));
            }
            account = account.substring(6);
        }
        else{
            // anything else is taken as a nickname
            Account acc = Account.getByName(accountrs);
            if(acc.getAccount()==null){
                return JSONResponses.error(UtilPage.getLangMsg(req, "invalid.nickname"));
            }
            account = acc.getAccount();
        }

        Cookie cookie = new Cookie("uid", account);
        cookie.setPath("/");
        // 365*24*60*60 is 31,536,000 seconds, so the cookie lasts one year and, with path "/",
        // applies site-wide.
        cookie.setMaxAge(365*24*60*60);
        resp.addCookie(cookie);

        JSONObject result = new JSONObject();
        result.put("result", 1);
        result.put("uid", account);
        return result;
    }
}
