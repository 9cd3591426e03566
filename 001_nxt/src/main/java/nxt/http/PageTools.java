/*
 * Renders the tools page for any visitor, adding message counts for a logged-in account and the
 * server's base URL for the template.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.PriMsg;

public class PageTools implements APIServlet.UIRequestHandler {

	static PageTools instance = new PageTools();

	public void processRequest(HttpServletRequest req, HttpServletResponse resp,VarContext root) throws ServletException, IOException {

		String uid = UtilPage.getLogin(req,root);

		if(uid!=null){

			root.setVar("pcnt",Action.accountCount(uid));
			root.setVar("unread",PriMsg.unread(uid));

		}

		root.setVar("requrl",req.getScheme()+"://"+req.getServerName()+":"+req.getServerPort());

		APIServlet.writepage(resp,"tools.html",root);

	}

}
