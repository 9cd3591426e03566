/*
 * Renders the same publish page and handles the same publish API as the chain-2 handler, but
 * against "NXT-" addresses with a single getAccount call and fixed fees. The page view estimates
 * whole coins from the queued-action count and compares raw asset QNT with that count. The API
 * handler undoes the first queued action, or checks the passphrase and encrypts queued private
 * messages. It then keeps sending batches of up to 10 actions, each compressed below 999 bytes,
 * until the queue is empty, deleting each batch after it is sent.
 */
package nxt.http;

import quasarel.VarContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.Account;
import nxt.Action;
import nxt.Constants;
import nxt.PriMsg;
import nxt.Support;
import nxt.peer.UtilPeer;
import nxt.util.Convert;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PagePublishOld implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {
    /**
     * One shared handler object with no per-request state.
     */
    static PagePublishOld instance = new PagePublishOld();

    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        if (uid == null) {
            resp.sendRedirect("do?req=login");
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));

        Account acc = Account.get(uid);
        // An unknown account gets uid as both account and name so the page has something to show.
        if (acc.getAccount() == null) {
            acc.setAccount(uid);
            acc.setName(uid);
        }
        root.setVar("a", acc);


        List list = Action.accountActions(uid);
        if (list.size() > 0) {
            root.setVar("list", list);
        }

        Map<String, Integer> counts = Action.accountActionCount(uid);
        Iterator<Entry<String, Integer>> it = counts.entrySet().iterator();
        // The per-type counts become "count_<type>" variables and their total, sum, drives the
        // cost estimate.
        int sum = 0;
        while (it.hasNext()) {
            Entry<String, Integer> e = it.next();
            root.setVar("count_" + e.getKey(), e.getValue());
            sum += e.getValue();
        }

        // Ceiling division by 10: sum 25 gives 34 / 10 = 3 coins, sum 10 gives 1, and sum 0 gives
        // 0.
        int nxts = (sum + 9) / 10;
        root.setVar("nxts", nxts);
        root.setVar("sum", sum);
        root.setVar("norecords", sum == 0);
        root.setVar("istestnet", Constants.ISTESTNET);
        root.setVar("assetid", Constants.ASSET);
        root.setVar("assetname", "FBC");

        String r = req.getParameter("r");
        // With r=1 the Referer header is passed to the template as rurl.
        if ("1".equals(r)) {
            String referer = req.getHeader("Referer");
            root.setVar("rurl", referer);
        }


        // check nxt balance for required assets
        try {
            // Coin balance and asset balances both come from this one getAccount call, with the
            // account addressed as "NXT-" plus uid.
            JSONObject accjs = UtilPeer.postApi("getAccount",
                    new BasicNameValuePair("account", "NXT-" + uid),
                    new BasicNameValuePair("includeAssets", "true")
            );
            root.setVar("nxtapi", true);
            root.setVar("balanceNxt", 0);
            root.setVar("balanceTwtr", 0);
            // Without balanceNQT the page shows balanceOK false; otherwise it stays unset unless
            // every check below passes.
            if (!accjs.has("balanceNQT")) {
                root.setVar("balanceOK", false);
            } else {

                double balancenxt = accjs.getLong("balanceNQT") / 1E08;
                long balancetwtr = 0;
                root.setVar("balanceNxt", balancenxt);

                if (accjs.has("assetBalances")) {
                    JSONArray ja = accjs.getJSONArray("assetBalances");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject asset = ja.getJSONObject(i);
                        if (Constants.ASSET.equals(asset.getString("asset"))) {
                            // The asset balance is kept in raw QNT, with no decimal scaling.
                            balancetwtr = asset.getLong("balanceQNT");
                            root.setVar("balanceTwtr", balancetwtr);
                        }
                    }
                }

                // balanceOK becomes true only with at least 1 whole coin, one coin per estimated
                // batch and at least one QNT per queued action.
                if (balancenxt >= 1 && balancenxt >= nxts && balancetwtr >= sum) {
                    root.setVar("balanceOK", true);
                }
            }
        } catch (Exception e) {
            // A failing node call or unreadable reply still renders the page, with nxtapi false
            // and the error message.
            root.setVar("nxtapi", false);
            root.setVar("apiErr", e.getMessage());
        }


        APIServlet.writepage(resp, "publish.html", root);
    }


    public JSONObject processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req);
        if (uid == null) {
            throw new ServletException(UtilPage.getLangMsg(req, "login.pls"));
        }

        if ("undo".equals(req.getParameter("act"))) {
            //delete the first un-published action
            List<Action> actions = Action.accountActions(uid);
            // With nothing queued, undo changes nothing and still reports result 1.
            if (actions.size() > 0) {
                Action a = actions.get(0);
                Action.delete(a.getDbid());
                if ("support".equals(a.getType()) && a.getRid() != null) {
                    Support s = new Support();
                    s.setAccount(uid);
                    s.setMsgid(a.getRid());
                    Support.deleteUnpublished(s);
                }
            }
            JSONObject result = new JSONObject();
            result.put("result", 1);
            return result;
        }


        try {
            String passphrase = req.getParameter("passphrase");
            // Only an empty passphrase is rejected here; a missing one goes on to getAccountId.
            if ("".equals(passphrase)) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }

            JSONObject acc = UtilPeer.postApi("getAccountId", "secretPhrase", passphrase);
            // Accepted only when the RS address derived from the passphrase contains uid.
            if (acc.getString("accountRS").indexOf(uid) < 0) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }

            // must be before the transaction job
            preprocess(uid, passphrase);

            boolean loop = true;
            // Each pass of the outer loop sends one batch; it ends only when a lookup finds the
            // queue empty.
            while (loop) {
                // Tries 10 actions first and shrinks by one until the compressed JSON is under 999
                // bytes.
                for (int limit = 10; limit > 0; limit--) {
                    List<Action> actions = Action.accountActions(uid, limit);
                    if (actions.size() == 0) {
                        loop = false;
                        break;
                    }

                    JSONObject json = getJsonFor(actions);

                    String jsonstr = json.toString();
                    byte[] bytes = jsonstr.getBytes("UTF-8");
                    byte[] compressed = Convert.compress(bytes);

                    if (compressed.length < 999) {

                        BasicNameValuePair nv0 = new BasicNameValuePair("recipient", Constants.RECIPIENT);
                        BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase", passphrase);
                        BasicNameValuePair nv2 = new BasicNameValuePair("asset", Constants.ASSET);
                        // One QNT per action, so the quantity equals the batch size.
                        BasicNameValuePair nv3 = new BasicNameValuePair("quantityQNT", String.valueOf(actions.size()));
                        // A flat fee of 100000000 NQT per batch, whatever its size.
                        BasicNameValuePair nv4 = new BasicNameValuePair("feeNQT", "100000000");
                        // Drops the first 20 hex characters (10 bytes) of the compressed data and
                        // puts "00" in front.
                        BasicNameValuePair nv5 = new BasicNameValuePair("message", "00" + Convert.toHexString(compressed).substring(20));
                        BasicNameValuePair nv6 = new BasicNameValuePair("deadline", "60");
                        BasicNameValuePair nv7 = new BasicNameValuePair("messageIsText", "false");

                        JSONObject res = UtilPeer.postApi("transferAsset", nv0, nv1, nv2, nv3, nv4, nv5, nv6, nv7);
                        // Batches sent earlier in this request are already deleted, so an error
                        // here leaves only the unsent actions queued.
                        if (res.has("errorCode")) {
                            return res;
                        }

                        // The sent batch is removed before the outer loop fetches the next one.
                        for (Action action : actions) {
                            Action.delete(action.getDbid());
                        }
                        break;
                    }
                    // An action that does not fit even alone is deleted unsent; the outer loop
                    // then moves on to the rest of the queue.
                    if (limit == 1) {
                        Action.delete(actions.get(0).getDbid());
                    }
                }
            }

            JSONObject result = new JSONObject();
            result.put("result", 1);
            result.put("msg", UtilPage.getLangMsg(req, "Published"));
            return result;
        } catch (Exception e) {
            // Node, JSON and database failures all reach the caller wrapped in an IOException.
            throw new IOException(e);
        }
    }


    /**
     * Parses each queued action's JSON string and collects them, in queue order, under "actions".
     */
    private JSONObject getJsonFor(List<Action> actions) {
        JSONArray ja = new JSONArray();
        for (Action a : actions) {
            ja.put(new JSONObject(a.getJsonstr()));
        }
        JSONObject result = new JSONObject();
        result.put("actions", ja);
        return result;
    }

    /**
     * Encrypts plaintext private messages in the queue with the sender's passphrase and stores the
     * ciphertext and nonce back into the action, so a message that already has a nonce is not
     * encrypted twice.
     */
    private void preprocess(String uid, String passphrase) {
        List<Action> actions = Action.accountActions(uid);
        for (Action a : actions) {
            if ("pm".equals(a.getType())) {
                JSONObject jo = new JSONObject(a.getJsonstr());
                if (!jo.has("nonce") && jo.has("pm") && jo.has("to")) {
                    JSONObject enc = Convert.encrypt(jo.getString("pm"), jo.getString("to"), passphrase);
                    if (enc.has("data") && enc.has("nonce")) {
                        jo.put("pm", enc.getString("data"));
                        jo.put("nonce", enc.getString("nonce"));
                        a.setJsonstr(jo.toString());
                        Action.update(a);
                    }
                }
            }
        }
    }

}
