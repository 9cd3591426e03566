/*
 * Logs the user out by sending an empty uid cookie on path / with max age 0, which tells the
 * browser to delete it. It then redirects to the login page and reads nothing from the request or
 * the page context.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageLogout implements APIServlet.UIRequestHandler {

    static PageLogout instance = new PageLogout();

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root)
            throws ServletException, IOException {

        Cookie cookie = new Cookie("uid", "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        resp.addCookie(cookie);

        resp.sendRedirect("do?req=login");
    }
}
