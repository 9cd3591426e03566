/*
 * Renders the publish page for a logged-in account and, through the API handler, sends that
 * account's queued actions to the node in one compressed, prunable message attached to an asset
 * transfer on chain 2. The page view counts queued actions by type, estimates the fee from that
 * count, and asks the node for the account's coin and asset balances to decide whether publishing
 * is affordable. The API handler either removes the first queued action (undo) or checks the
 * passphrase against the logged-in account. It then encrypts queued private messages in place and
 * sends as many actions as fit under the size limit, deleting only those it sent.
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
import nxt.Message;
import nxt.PriMsg;
import nxt.Support;
import nxt.peer.UtilPeer;
import nxt.util.Convert;
import nxt.util.Logger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PagePublish implements APIServlet.UIRequestHandler, APIServlet.APIRequestHandler {
    /**
     * One shared handler object; the class keeps no per-request fields, so a single instance
     * serves every request.
     */
    static PagePublish instance = new PagePublish();

    public void processRequest(HttpServletRequest req, HttpServletResponse resp, VarContext root) throws ServletException, IOException {
        String uid = UtilPage.getLogin(req, root);
        if (uid == null) {
            resp.sendRedirect("do?req=login");
            return;
        }
        root.setVar("pcnt", Action.accountCount(uid));
        root.setVar("unread", PriMsg.unread(uid));

        Account acc = Account.get(uid);
        // With no stored account for uid, the record gets uid as both account and name, so the
        // template always has a name to show.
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
        // Each per-type count becomes a "count_<type>" template variable, and sum totals every
        // queued action across types.
        int sum = 0;
        while (it.hasNext()) {
            Entry<String, Integer> e = it.next();
            root.setVar("count_" + e.getKey(), e.getValue());
            sum += e.getValue();
        }
        // feeNQT is one hundredth of the bundler rate, and dividing by 1E08 turns it into whole
        // coins for display.
        long feeNQT = UtilPeer.getBundlerRateNQT() / 100;
        double fee = feeNQT / 1E08;

        // The estimate charges one fee plus one more for every full 11 actions; sum 25 gives 25 /
        // 11 = 2 in integer division, so 3 × fee, and sum 0 gives just one fee.
        root.setVar("nxts", fee + (sum / 11) * fee);
        root.setVar("sum", sum);
        root.setVar("norecords", sum == 0);
        root.setVar("istestnet", Constants.ISTESTNET);
        root.setVar("assetid", Constants.ASSET);
        root.setVar("assetname", "FBC");

        String r = req.getParameter("r");
        // With r=1 the Referer header is handed to the template as rurl.
        if ("1".equals(r)) {
            String referer = req.getHeader("Referer");
            root.setVar("rurl", referer);
        }


        // check nxt balance for required assets
        try {
            // Asset balances come from getAccount, while the coin balance comes from a separate
            // getBalance call on chain 2; both address the account as "ARDOR-" plus uid.
            JSONObject accjs = UtilPeer.postApi("getAccount",
                    new BasicNameValuePair("account", "ARDOR-" + uid),
                    new BasicNameValuePair("includeAssets", "true")
            );
            JSONObject balance = UtilPeer.postApi("getBalance",
                    new BasicNameValuePair("account", "ARDOR-" + uid),
                    new BasicNameValuePair("chain", "2")
            );
            // These defaults stay in place if the node replies without the balance fields.
            root.setVar("nxtapi", true);
            root.setVar("balanceNxt", 0);
            root.setVar("balanceTwtr", 0);
            // A missing balanceNQT sets balanceOK to false explicitly; when the balance is present
            // but the checks below fail, balanceOK is left unset.
            if (!balance.has("balanceNQT")) {
                root.setVar("balanceOK", false);
            } else {

                double balancenxt = balance.getLong("balanceNQT") / 1E08;
                double balancetwtr = 0;
                root.setVar("balanceNxt", balancenxt);

                if (accjs.has("assetBalances")) {
                    JSONArray ja = accjs.getJSONArray("assetBalances");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject asset = ja.getJSONObject(i);
                        if (Constants.ASSET.equals(asset.getString("asset"))) {
                            //balance in qnt assets; divide by 100 because of 2-decimals for FBC
                            balancetwtr = asset.getLong("balanceQNT") / 100d;
                            root.setVar("balanceTwtr", balancetwtr);
                        }
                    }
                }

                // Publishing needs at least one whole coin and at least one whole FBC per queued
                // action; 12 queued actions need balanceQNT of at least 1200.
                if (balancenxt >= 1 && balancetwtr >= sum) {
                    root.setVar("balanceOK", true);
                }
            }
        } catch (Exception e) {
            // Any failure in the node calls or in reading their JSON still renders the page, with
            // nxtapi false and the exception message in apiErr.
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

        // Undo removes only the first action returned for the account. A "support" action with a
        // rid also removes the matching unpublished support record and recounts the message.
        if ("undo".equals(req.getParameter("act"))) {
            //delete the first un-published action
            List<Action> actions = Action.accountActions(uid);
            // An empty queue makes undo a no-op that still reports result 1.
            if (actions.size() > 0) {
                Action a = actions.get(0);
                Action.delete(a.getDbid());
                if ("support".equals(a.getType()) && a.getRid() != null) {
                    Support s = new Support();
                    s.setAccount(uid);
                    s.setMsgid(a.getRid());
                    Support.deleteUnpublished(s);
                    // The message's support count is recomputed after its unpublished support
                    // record is gone.
                    Message.supportcount(a.getRid());
                }
            }
            JSONObject result = new JSONObject();
            result.put("result", 1);
            return result;
        }


        try {
            String passphrase = req.getParameter("passphrase");
            // Only an empty string is rejected here; a missing parameter goes on to getAccountId
            // as null.
            if ("".equals(passphrase)) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }

            JSONObject acc = UtilPeer.postApi("getAccountId", "secretPhrase", passphrase);
            // The passphrase counts as right only when the RS form of the account it derives
            // contains uid.
            if (acc.getString("accountRS").indexOf(uid) < 0) {
                return JSONResponses.error(UtilPage.getLangMsg(req, "wrong.passphrase"));
            }

            // must be before the transaction job
            preprocess(uid, passphrase);

            // Starts with up to 100 actions and drops one at a time until the compressed JSON
            // fits; only one batch is sent per request, and later actions stay queued.
            int limit = 100;
            while (limit > 0) {
                List<Action> actions = Action.accountActions(uid, limit);

                JSONObject json = getJsonFor(actions);

                String jsonstr = json.toString();
                byte[] bytes = jsonstr.getBytes("UTF-8");
                byte[] compressed = Convert.compress(bytes);

                // Compressed size decides the batch, so a batch of 40 small actions can fit where
                // 5 large ones do not.
                if (compressed.length < 42000) {

                    BasicNameValuePair nv00 = new BasicNameValuePair("chain", "2");

                    BasicNameValuePair nv0 = new BasicNameValuePair("recipient", Constants.RECIPIENT);
                    BasicNameValuePair nv1 = new BasicNameValuePair("secretPhrase", passphrase);
                    BasicNameValuePair nv2 = new BasicNameValuePair("asset", Constants.ASSET);
                    // 100 QNT per action is one whole FBC at two decimals, matching the balance
                    // check on the page.
                    BasicNameValuePair nv3 = new BasicNameValuePair("quantityQNT", String.valueOf(actions.size() * 100));
                    // The fee grows with the compressed size through calcFee, not with the number
                    // of actions.
                    BasicNameValuePair nv4 = new BasicNameValuePair("feeNQT", String.valueOf(calcFee(compressed.length)));
                    // The hex of the compressed bytes loses its first 20 characters (10 bytes) and
                    // gets "00" in front.
                    BasicNameValuePair nv5 = new BasicNameValuePair("message", "00" + Convert.toHexString(compressed).substring(20));
                    BasicNameValuePair nv6 = new BasicNameValuePair("deadline", "60");
                    BasicNameValuePair nv7 = new BasicNameValuePair("messageIsText", "false");
                    BasicNameValuePair nv8 = new BasicNameValuePair("messageIsPrunable", "true");

                    JSONObject res = UtilPeer.postApi("transferAsset", nv00, nv0, nv1, nv2, nv3, nv4, nv5, nv6, nv7, nv8);
                    // On an error reply nothing is deleted and the node's response is returned
                    // unchanged.
                    if (res.has("errorCode")) {
                        return res;
                    }

                    // Actions are deleted only after the transfer succeeded, so a failed send
                    // leaves the queue intact.
                    for (Action action : actions) {
                        Action.delete(action.getDbid());
                    }
                    break;
                } else if (limit == 1) {
                    Action.delete(actions.get(0).getDbid());
                }

                limit--;
            }

            JSONObject result = new JSONObject();
            result.put("result", 1);
            result.put("msg", UtilPage.getLangMsg(req, "Published"));
            return result;
        } catch (Exception e) {
            // Any failure here, including node and JSON errors, reaches the caller as an
            // IOException.
            throw new IOException(e);
        }
    }

    /**
     * Charges one feeNQT per started 1000 bytes: length 1000 gives 999 / 1000 = 0, so 1 × feeNQT;
     * length 2500 gives 2, so 3 × feeNQT.
     */
    private long calcFee(int length) {
        long feeNQT = UtilPeer.getBundlerRateNQT() / 100;
        long result = feeNQT + ((length - 1) / 1000) * feeNQT;

        Logger.logInfo("Publish length:" + length + " Fee:" + result);
        return result;
    }


    /**
     * Each action's stored JSON string is parsed and placed, in queue order, in an array under
     * "actions".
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
     * Replaces the plaintext of each queued "pm" action with ciphertext from Convert.encrypt, adds
     * the nonce and saves the action, so the stored record itself changes. The missing-nonce test
     * keeps an already encrypted message from being encrypted again on a later publish. The record
     * is updated only when both data and nonce come back.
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
