/*
 * Keeps a local store of social actions in step with a chain read over the node's HTTP API. The
 * sync job finds the last stored Blockhash, walks back rolling back every height whose stored
 * block id no longer matches the node, then reads forward from the next height until the node
 * returns no block. In each block, transactions of type 2, subtype 1 for Constants.ASSET are
 * unpacked from a compressed JSON message, and each action in it is written to the message,
 * private message, support, follow or account stores. A second job fills missing prunable messages
 * into stored History rows, paging with the shared hisbegin cursor.
 */
package nxt.peer;

import java.io.IOException;
import java.util.List;

import nxt.Account;
import nxt.Blockhash;
import nxt.Constants;
import nxt.Follow;
import nxt.History;
import nxt.Message;
import nxt.PriMsg;
import nxt.Support;
import nxt.http.UtilPage;
import nxt.util.Convert;
import nxt.util.HashId;
import nxt.util.Logger;
import nxt.util.ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static block schedules the "FromNxt" sync job and the "FillPrunned" job when the class
 * loads, with 100 passed as the scheduling argument to ThreadPool. Calling the empty init() only
 * forces that class loading.
 */
public class Peer {
	/**
	 * Set to true by UtilPeer.postApi after any HTTP 200 reply; nothing in this class resets it.
	 */
	public static boolean apiok = false;
	/**
	 * Paging cursor for FillPrunned: the dbid of the last History row handed out, with
	 * Long.MAX_VALUE meaning start again from the newest rows.
	 */
	public static long hisbegin = Long.MAX_VALUE;
	static {
		ThreadPool.scheduleThread("FromNxt", new Runnable() {
			// Called for one height at a time during the walk back in run(). Every store with a row
			// per action at a height is rolled back, so that height can be imported again. The
			// account table keeps one row per account, holding names and descriptions of several
			// heights, so it is not rolled back.
			private void rollbackHeight(int height) {
				Logger.logInfo("Rollback height " + height);
				Message.rollback(height);
				PriMsg.rollback(height);
				History.rollback(height);
				Support.rollback(height);
				Follow.rollback(height);
				Blockhash.rollback(height);
			}
			// The Blockhash row is written after the transactions are handled, so a block whose
			// transactions could not be fetched is read again on the next run; a stored, matching
			// height counts as already synced and is not re-read.
			private void processBlock(JSONObject block) throws Exception {
				int height = block.getInt("height");
				// A block lacking either id field gets no Blockhash row, yet run() still moves
				// past its height.
				if (block.has("block") && block.has("previousBlockHash")) {
					Blockhash bhash = new Blockhash();
					bhash.setHeight(height);
					bhash.setBlockid(block.getString("block"));
					bhash.setPrehash(block.getString("previousBlockHash"));

					if (block.has("transactions")) {
						JSONArray transactions = block.getJSONArray("transactions");
						for (int i = 0; i < transactions.length(); i++) {
							JSONObject trans = transactions.getJSONObject(i);
							if (trans.has("attachment")
									&& trans.getJSONObject("attachment").has("chain")
									&& trans.getJSONObject("attachment").getInt("chain") == 2
									&& trans.getJSONObject("attachment").has("childTransactionFullHashes")) {
								// Process transactions
								JSONArray transes = UtilPeer.getTransactions(height).getJSONArray("transactions");
								for (int j = 0; j < transes.length(); j++) {
									JSONObject t = transes.getJSONObject(j);
									processTransaction(t);
								}
							}
						}
					}
					Blockhash.insert(bhash);
				}
			}
			// Any exception is logged and swallowed, so one bad transaction does not stop the
			// block, but it also leaves that transaction without a History row.
			private void processTransaction(JSONObject t) {
				try {
					String transid = t.getString("fullHash");
					if (t.has("attachment")
							&& t.has("type") && t.getInt("type") == 2
							&& t.has("subtype") && t.getInt("subtype") == 1) {
						JSONObject a = t.getJSONObject("attachment");
						if (Constants.ASSET.equals(a.getString("asset"))) {
							History his = new History();
							his.setTxid(transid);
							his.setHeight(t.getInt("height"));
							his.setSender(t.getString("senderRS"));
							his.setEpochtime(t.getLong("timestamp"));
							// Only a message marked as not text is hex-decoded and unpacked; a
							// text message leaves the History message unset.
							if (a.has("message") && !a.getBoolean("messageIsText")) {
								String hexstr = a.getString("message");
								his.setMessage(Convert.parseHexString(hexstr));
								processMessage(hexstr, his);
							} else if (a.has("messageHash")) {
								// Asks the node to fetch the pruned data before reading it; the
								// reply is not used, and if the message is still absent the row is
								// stored without one for FillPrunned to fill later.
								UtilPeer.retrievePrunedTransaction(transid);
								JSONObject jmsg = UtilPeer.getPrunableMessage(transid);
								if (jmsg.has("message") && !jmsg.getBoolean("messageIsText")) {
									String hexstr = jmsg.getString("message");
									his.setMessage(Convert.parseHexString(hexstr));
									processMessage(hexstr, his);
								}
							}
							// The row is stored only when the attachment carries a messageHash, so
							// an inline message without a hash has its actions applied but leaves
							// no History row.
							if (a.has("messageHash")) {
								his.setMsghash(Convert.parseHexString(a.getString("messageHash")));
								History.insert(his);
							}
						}
					}
				} catch (Exception e) {
					Logger.logWarn(e.getMessage(), e);
				}
			}
			// Converts chain time in seconds since Constants.EPOCH_BEGINNING, which the division
			// shows is in milliseconds, to Unix seconds; e.g. a start of 1,000,000,000,000 ms and
			// reftime 50 gives 1,000,000,050.
			private long getTimestamp(long reftime) {
				return (Constants.EPOCH_BEGINNING / 1000L) + reftime;
			}
			private void processAccinfo(JSONObject a, JSONObject tx) throws Exception {
				String accntno = Convert.shortAcc(tx.getString("senderRS"));
				Account acc = new Account();
				acc.setAccount(accntno);
				acc.setName(a.getString("name"));
				acc.setDescription(a.getString("description"));
				acc.setHeight(tx.getInt("height"));
				if (UtilPage.checkName(acc.getName())) {
					Account.setAccountName(acc);
				}
				Account.setAccountDesc(acc);
			}
			// A failing action is logged and the rest still run, but a payload that fails to
			// decompress or parse throws to processTransaction, which then skips the History
			// insert.
			private void processMessage(String payload, History his) throws IOException {
				// Restore the gzip header stripped from the stored payload
				String hexstr = "1f8b08000000000000" + payload;
				byte[] compressed = Convert.parseHexString(hexstr);
				byte[] bytes = Convert.uncompress(compressed);
				String msg = new String(bytes, "UTF-8");
				JSONObject json = new JSONObject(msg);
				if (json.has("actions")) {
					JSONArray actions = json.getJSONArray("actions");
					for (int i = 0; i < actions.length(); i++) {
						JSONObject action = actions.getJSONObject(i);
						try {
							processAction(action, his, i);
						} catch (Exception e) {
							Logger.logWarn(e.getMessage(), e);
						}
					}
				}
			}
			// Dispatches on the first key found in this order: tweet, cmt, fwd, support, follow,
			// cancel, nickname, acntdesc, pm; any other action is ignored.
			private void processAction(JSONObject action, History his, int idx) throws Exception {
				Logger.logDebug(action.toString());
				int height = his.getHeight();
				long txtime = getTimestamp(his.getEpochtime());
				String sender = Convert.shortAcc(his.getSender());
				String txid = his.getTxid();
				if (action.has("tweet")) {
					Message m = new Message();
					// Action 0 uses the full hash as id and later actions append "-index", e.g.
					// actions 0 and 2 of tx abc become abc and abc-2, so re-importing a height
					// finds the row and returns.
					m.setId(txid+(idx==0?"":"-"+idx));
					if (Message.get(m.getId()).getId() != null) {
						return;
					}
					m.setBody(action.getString("tweet"));
					m.setTimestamp(txtime);
					m.setHeight(height);
					m.setSender(sender);
					Message.insert(m);
					Message.cmtcount(m.getId());
					Message.fwdcount(m.getId());
					Message.supportcount(m.getId());
				} else if (action.has("cmt")) {
					String cmtto = action.getString("cmt");
					// A target starting with http is a web link: it is replaced by its hash id,
					// and a placeholder Message of reftype link and iscmt 2 is created once to act
					// as the parent.
					if (cmtto.toLowerCase().startsWith("http")) {
						String link = cmtto;
						cmtto = HashId.getHashId4Link(cmtto);
						Message m = Message.get(cmtto);
						if (m.getId() == null) {
							m = new Message();
							m.setReftype("link");
							m.setId(cmtto);
							m.setRefdesc(link);
							if (action.has("title")) {
								m.setBody(action.getString("title"));
							}
							m.setTimestamp(txtime);
							m.setHeight(height);
							m.setSender(sender);
							m.setIscmt(2);
							Message.insert(m);
						}
					}
					Message r = new Message();
					r.setId(txid+(idx==0?"":"-"+idx));
					if (Message.get(r.getId()).getId() != null) {
						return;
					}
					r.setBody(action.getString("txt"));
					r.setReplyto(cmtto);
					if (action.has("title")) {
						r.setRefdesc(action.getString("title"));
					}
					r.setTimestamp(txtime);
					r.setHeight(height);
					r.setSender(sender);
					if (action.has("isfwd")) {
						r.setIsfwd(action.getInt("isfwd"));
					}
					Message.insert(r);
					Message.cmtcount(r.getId());
					Message.supportcount(r.getId());

					Message.cmtcount(r.getReflink());
					Message.fwdcount(r.getReflink());
				} else if (action.has("fwd")) {
					String fwd = action.getString("fwd");
					// Same link handling as the cmt branch, so a forwarded link also gets a single
					// placeholder.
					if (fwd.toLowerCase().startsWith("http")) {
						String link = fwd;
						fwd = HashId.getHashId4Link(fwd);
						Message m = Message.get(fwd);
						if (m.getId() == null) {
							m = new Message();
							m.setReftype("link");
							m.setId(fwd);
							m.setRefdesc(link);
							if (action.has("title")) {
								m.setBody(action.getString("title"));
							}
							m.setTimestamp(txtime);
							m.setHeight(height);
							m.setSender(sender);
							m.setIscmt(2);
							Message.insert(m);
						}
					}
					Message r = new Message();
					r.setId(txid+(idx==0?"":"-"+idx));
					if (Message.get(r.getId()).getId() != null) {
						return;
					}
					r.setBody(action.getString("txt"));
					r.setReflink(fwd);
					// A forward is always flagged isfwd 1 while iscmt is taken from the action,
					// the reverse of the cmt branch.
					r.setIsfwd(1);
					if (action.has("title")) {
						r.setRefdesc(action.getString("title"));
					}
					r.setTimestamp(txtime);
					r.setHeight(height);
					r.setSender(sender);
					if (action.has("iscmt")) {
						r.setIscmt(action.getInt("iscmt"));
					}
					Message.insert(r);
					Message.cmtcount(r.getId());
					Message.supportcount(r.getId());
					// Counts on the forwarded target are refreshed after the insert so they
					// include this row.
					Message.fwdcount(r.getReflink());

					Message.cmtcount(r.getReflink());
				} else if (action.has("support")) {
					Support s = new Support();
					s.setMsgid(action.getString("support"));
					s.setAccount(sender);
					// A dbid above 0 after Support.get means a row for this message and account
					// exists; a found row only gets a height if it had none, and the support count
					// changes only for new rows.
					Support.get(s);
					if (s.getDbid() > 0L) {
						if (s.getHeight() == 0) {
							s.setHeight(height);
							Support.updateHeight(s);
						}
					} else {
						s.setHeight(height);
						Support.insert(s);
						Message.supportcount(s.getMsgid());
					}
				} else if (action.has("follow")) {
					Follow f = new Follow();
					f.setAccount(sender);
					f.setFollow(action.getString("follow"));
					f.setHeight(height);
					Follow.record(f);
				} else if (action.has("cancel")) {
					// A cancel carries no height, unlike follow.
					Follow f = new Follow();
					f.setAccount(sender);
					f.setFollow(action.getString("cancel"));
					Follow.cancel(f);
				} else if (action.has("nickname")) {
					Account ac = new Account();
					ac.setAccount(sender);
					ac.setName(action.getString("nickname"));
					ac.setHeight(height);
					// A nickname failing UtilPage.checkName is dropped, while descriptions below
					// have no such check.
					if (UtilPage.checkName(ac.getName())) {
						Account.setAccountName(ac);
					}
				} else if (action.has("acntdesc")) {
					Account ac = new Account();
					ac.setAccount(sender);
					ac.setDescription(action.getString("acntdesc"));
					ac.setHeight(height);
					Account.setAccountDesc(ac);
				} else if (action.has("pm")) {
					PriMsg m = new PriMsg();
					m.setId(txid+(idx==0?"":"-"+idx));
					// Duplicates are found by dbid here rather than by a non-null id as for
					// Message.
					if (PriMsg.get(m.getId()).getDbid() > 0L) {
						return;
					}
					// Without a nonce the pm text is stored as its UTF-8 bytes; with one, both pm
					// and nonce are hex-decoded.
					if (!action.has("nonce")) {
						m.setMsgenc(action.getString("pm").getBytes("UTF-8"));
					} else {
						m.setMsgenc(Convert.parseHexString(action.getString("pm")));
						m.setNonce(Convert.parseHexString(action.getString("nonce")));
					}
					m.setTimestamp(txtime);
					m.setHeight(height);
					m.setFrom(sender);
					if (action.has("to")) {
						m.setTo(action.getString("to"));
					}
					PriMsg.insert(m);
				}
			}
			private void processPermanent(String msg, JSONObject tx) {
				String sender = Convert.shortAcc(tx.getString("senderRS"));
				String recipient = Convert.shortAcc(tx.getString("recipientRS"));
				int height = tx.getInt("height");
				if ("FOLLOW".equals(msg)) {
					Follow f = new Follow();
					f.setAccount(sender);
					f.setFollow(recipient);
					f.setHeight(height);
					Follow.record(f);
				} else if (msg.startsWith("CANCEL:")) {
					Follow f = new Follow();
					f.setAccount(sender);
					f.setFollow(msg.substring(7));
					f.setHeight(height);
					Follow.cancel(f);
				}
			}
			@Override
			public void run() {
				Logger.logInfo("Getting block from nxt API ..............");
				try {
					// With nothing stored, reading starts at Constants.BEGIN plus one after the
					// increment below.
					int begin = Constants.BEGIN;
					Blockhash bh = Blockhash.getLast();
					if (bh.getHeight() > 0) {
						begin = bh.getHeight();
						// Walk back until the stored block matches the chain, rolling back forks
						while (begin > Constants.BEGIN) {
							Blockhash bhash = Blockhash.get(begin);
							JSONObject block = UtilPeer.getBlock(begin);
							// No block at a stored height means the node is behind; this run ends
							// and the next scheduled run tries again.
							if (!block.has("block")) {
								Logger.logInfo("Waiting for new blocks");
								return;
							}
							// Example: last stored 105; if 105 and 104 differ from the node and
							// 103 matches, 105 and 104 are rolled back, the loop breaks at 103 and
							// reading resumes at 104.
							if (bhash.getBlockid() == null
									|| !bhash.getBlockid().equals(block.getString("block"))) {
								rollbackHeight(begin);
							} else {
								break;
							}
							begin--;
						}
					}
					begin++;
					Logger.logInfo("Block height " + begin);
					JSONObject block = UtilPeer.getBlock(begin);
					while (block.has("block")) {
						processBlock(block);
						begin++;
						Logger.logInfo("Block height " + begin);
						block = UtilPeer.getBlock(begin);
					}
					Logger.logDebug("..............................");
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logWarn("Peer exception", e);
				}
			}
		}, 100);
		// Pages back through the History rows whose prunable message is missing, 20 at a time
		// below hisbegin, fills them from the node's peers and writes them back. A page with no
		// such rows starts the walk again from the newest.
		ThreadPool.scheduleThread("FillPrunned", new Runnable() {
			@Override
			public void run() {
				try {
					List<History> nomsgs = History.withoutMsgs(hisbegin);
					if (nomsgs.isEmpty()) {
						hisbegin = Long.MAX_VALUE;
						return;
					}
					// The cursor moves to the last row's dbid, so the next run pages past these
					// rows even if none of them was filled.
					hisbegin = nomsgs.get(nomsgs.size() - 1).getDbid();
					NodePeer.fillPrunned(nomsgs);
					for (History his : nomsgs) {
						// Only rows that fillPrunned gave a message are written back.
						if (his.getMessage() != null) {
							History.update(his);
						}
					}
				} catch (Exception e) {
					Logger.logWarn("Fill prunned exception", e);
				}
			}
		}, 100);
	}
	public static void init() {
	}
}
