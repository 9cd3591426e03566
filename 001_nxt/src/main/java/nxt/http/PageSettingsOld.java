/*
 * Serves the account settings page and handles its form post, which renames the logged-in account
 * and sets its description. The page handler fills the template context with message counts, asset
 * info and the stored Account, then renders it. The API handler checks the name and description
 * and makes sure the name is unique. It then confirms the passphrase through the node, saves the
 * name and description locally, and finally posts a setAccountInfo transaction. The local save
 * runs before the node call, so a node error leaves the local record already changed.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Action;
import nxt.Constants;
import nxt.PriMsg;
import nxt.peer.UtilPeer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PageSettingsOld implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {

	static PageSettingsOld instance = new PageSettingsOld();

	public void processRequest(HttpServletRequest req, HttpServletResponse resp,VarContext root) throws ServletException, IOException {

		String uid = UtilPage.getLogin(req,root);

		// Visitors without a uid cookie get the login page instead of the settings page.
		if(uid == null){
			APIServlet.writepage(resp,"tologin.html",root);
			return;
		}

		root.setVar("pcnt",Action.accountCount(uid));
		root.setVar("unread",PriMsg.unread(uid));
		root.setVar("assetid",Constants.ASSET);
		root.setVar("assetname","FBC");

		Account acc = Account.get(uid);
		root.setObject(acc);

		APIServlet.writepage(resp,"settings.html",root);

	}

	public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String uid = UtilPage.getLogin(req);
		if(uid==null){
			throw new ServletException(UtilPage.getLangMsg(req,"login.pls"));
		}

		String name = req.getParameter("name");

		String desc = req.getParameter("desc");

		String passphrase = req.getParameter("passphrase");

		String fee = req.getParameter("fee");
		// The fee is cut at its first dot, which drops any fraction: "2.75" becomes "2", and nv3
		// then appends eight zeros to send "200000000". A dot at index 0 is left in place because
		// the cut needs ind > 0.
		int ind = fee.indexOf('.');
		if(ind>0){
			fee = fee.substring(0, ind);
		}

		if(!UtilPage.checkName(name)){
			return JSONResponses.error(UtilPage.getLangMsg(req,"valid.nick.pls"));
		}

		UtilPage.checkText(req, desc);

		Account ac = new Account();
		ac.setAccount(uid);
		ac.setName(name);
		ac.setLocalname(name);
		ac.setDescription(desc);

		// Uniqueness is checked before the passphrase, so a taken name is reported even when the
		// passphrase is wrong.
		if(!Account.checkNameUnique(ac)){
			return JSONResponses.error(UtilPage.getLangMsg(req,"nick.used"));
		}

		try {

			if("".equals(passphrase)){
				return JSONResponses.error(UtilPage.getLangMsg(req,"wrong.passphrase"));
			}

			// check passphrase
			JSONObject acc = UtilPeer.postApi("getAccountId","secretPhrase",passphrase);
			// The passphrase counts as correct when the account RS the node returns for it
			// contains the cookie uid as a substring.
			if(acc.getString("accountRS").indexOf(uid)<0){
				return JSONResponses.error(UtilPage.getLangMsg(req,"wrong.passphrase"));
			}

			Account.setLocalName(ac);
			Account.setAccountDesc(ac);

			BasicNameValuePair nv00 = new BasicNameValuePair("chain","2");
			BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase",passphrase);
			BasicNameValuePair nv0 = new BasicNameValuePair("name",name);
			BasicNameValuePair nv2 = new BasicNameValuePair("description",desc);
			BasicNameValuePair nv3 = new BasicNameValuePair("feeNQT",fee+"00000000");
			BasicNameValuePair nv4 = new BasicNameValuePair("deadline","60");

			JSONObject res = UtilPeer.postApi("setAccountInfo",nv00,nv0,nv1,nv2,nv3,nv4);

			// Node errors go back to the caller unchanged; otherwise a localized success message
			// with result 1 is built.
			if(res.has("errorCode")) {
				return res;
			}else {

				JSONObject result = new JSONObject();
				result.put("result",1);
				result.put("msg",UtilPage.getLangMsg(req,"Published"));
				return result;

			}

		}catch(Exception e) {
			// Any failure, including network or JSON errors from the node calls, reaches the
			// caller as an IOException.
			throw new IOException(e);
		}

	}

}
