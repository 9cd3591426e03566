/*
 * Serves the tip page and sends a tip as an asset transfer. The page handler also works for
 * guests, adding message counts only when logged in, and shows a suggested fee, the target person
 * and the referring URL. The API handler checks the login cookie and the passphrase, then posts a
 * transferAsset of Constants.ASSET to the person given in p.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Action;
import nxt.Constants;
import nxt.PriMsg;
import nxt.peer.UtilPeer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PageTip implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {

	static PageTip instance = new PageTip();

	public void processRequest(HttpServletRequest req, HttpServletResponse resp,VarContext root) throws ServletException, IOException {

		String uid = UtilPage.getLogin(req,root);

		String person = req.getParameter("p");

		if(uid!=null){

			root.setVar("pcnt",Action.accountCount(uid));
			root.setVar("unread",PriMsg.unread(uid));

		}

		// The suggested fee is one hundredth of the bundler rate in NQT, and fee is that amount in
		// whole units: a rate of 300000000 gives feeNQT 3000000 and fee 0.03.
		long feeNQT = UtilPeer.getBundlerRateNQT()/100 ;
		double fee = feeNQT/1e8 ;

		root.setVar("feeNQT", feeNQT);
		root.setVar("fee", fee);

		root.setVar("person",person);

		String referer = req.getHeader("Referer");

		// rurl comes from the Referer header and is null when the browser sends none.
		root.setVar("rurl",referer);

		APIServlet.writepage(resp,"tip.html",root);

	}

	public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String uid = UtilPage.getLogin(req);

		if(uid==null){
			throw new ServletException(UtilPage.getLangMsg(req,"login.pls"));
		}

		try {

			String p = req.getParameter("p");
			// The entered amount is scaled by 100 and later rounded into quantityQNT: "1.237"
			// gives 123.7, which is sent as 124. A missing or non-numeric value throws, and that
			// is rethrown as an IOException.
			double amnt = Double.parseDouble(req.getParameter("amnt"))*100;
			String feeNQT = req.getParameter("feeNQT");
			String passphrase = req.getParameter("passphrase");

			if("".equals(passphrase)){
				return JSONResponses.error(UtilPage.getLangMsg(req,"wrong.passphrase"));
			}

			// check passphrase
			JSONObject acc = UtilPeer.postApi("getAccountId","secretPhrase",passphrase);
			// The passphrase is accepted when the account RS the node returns for it contains the
			// cookie uid.
			if(acc.getString("accountRS").indexOf(uid)<0){
				return JSONResponses.error(UtilPage.getLangMsg(req,"wrong.passphrase"));
			}

			// send tip

			BasicNameValuePair nv00 = new BasicNameValuePair("chain","2");
			// The recipient is p with the ARDOR- prefix put in front of it.
			BasicNameValuePair nv0 = new BasicNameValuePair("recipient","ARDOR-"+p);
			BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase",passphrase);
			BasicNameValuePair nv2 = new BasicNameValuePair("asset",Constants.ASSET);
			BasicNameValuePair nv3 = new BasicNameValuePair("quantityQNT",String.valueOf(Math.round(amnt)));
			// feeNQT is forwarded exactly as the client sent it; it is not compared with the
			// suggested value shown on the page.
			BasicNameValuePair nv4 = new BasicNameValuePair("feeNQT",feeNQT);
			BasicNameValuePair nv5 = new BasicNameValuePair("message","TIP");
			BasicNameValuePair nv6 = new BasicNameValuePair("deadline","60");

			JSONObject res = UtilPeer.postApi("transferAsset",nv00,nv0,nv1,nv2,nv3,nv4,nv5,nv6);

			if(res.has("errorCode")) {
				return res;
			}else {

				JSONObject result = new JSONObject();
				result.put("result",1);
				result.put("msg",UtilPage.getLangMsg(req,"Published"));
				return result;

			}

		}catch(Exception e) {
			// Parse, network and JSON failures all reach the caller as an IOException.
			throw new IOException(e);
		}

	}

}
