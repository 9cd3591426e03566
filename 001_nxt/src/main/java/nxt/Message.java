/*
 * Persists posts in the message table and answers the feed queries built on them. A row is a plain
 * post, a comment (iscmt=1 with reflink holding the parent id, as setReplyto sets) or a forward
 * (isfwd=1). cmtcount, fwdcount and supportcount recount related rows and store the totals in the
 * cmts, fwds and support columns of the referenced message, so they only reflect inserts made
 * before they run. Most list queries filter on iscmt and isfwd so that feeds show posts and
 * forwards without plain comments, newest first. getFromRs turns each row into a Message.
 */
package nxt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nxt.db.DbUtils;
import nxt.db.PsRsTemplate;
import nxt.db.PsTemplate;
import nxt.db.RsTemplate;

public class Message {

	// Columns
	String id = null;
	String body;
	long timestamp;
	int height;
	String sender;
	/**
	 * These counters start at 0 here; in the table they are refreshed by cmtcount, fwdcount and
	 * supportcount.
	 */
	int support = 0;
	int cmts = 0;
	int fwds = 0;
	String reflink;
	String reftype;
	String refdesc;
	int iscmt = 0;
	int isfwd = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getSupport() {
		return support;
	}

	public void setSupport(int support) {
		this.support = support;
	}

	public int getCmts() {
		return cmts;
	}

	public void setCmts(int cmts) {
		this.cmts = cmts;
	}

	public int getFwds() {
		return fwds;
	}

	public void setFwds(int fwds) {
		this.fwds = fwds;
	}

	public String getReflink() {
		return reflink;
	}

	public void setReflink(String reflink) {
		this.reflink = reflink;
	}

	public String getReftype() {
		return reftype;
	}

	public void setReftype(String reftype) {
		this.reftype = reftype;
	}

	public String getRefdesc() {
		return refdesc;
	}

	public void setRefdesc(String refdesc) {
		this.refdesc = refdesc;
	}

	public int getIscmt() {
		return iscmt;
	}

	public void setIscmt(int iscmt) {
		this.iscmt = iscmt;
	}

	public int getIsfwd() {
		return isfwd;
	}

	public void setIsfwd(int isfwd) {
		this.isfwd = isfwd;
	}

	// Common
	public void setReplyto(String replyto) {
		// Turns this message into a comment on replyto: reflink holds the parent id, and iscmt=1
		// is what comments and cmtcount match on.
		this.reflink = replyto;
		this.iscmt = 1;
	}

	/**
	 * Searches by substring: q is wrapped as %q% for LIKE, so "abc" matches any body containing
	 * abc, and a % or _ inside q acts as a wildcard. The filter iscmt!=1 or isfwd=1 leaves out
	 * plain comments but, unlike recents, also admits iscmt values other than 0 and 1. It returns
	 * at most 200 rows, newest first, with dbid breaking ties on equal timestamps.
	 */
	public static List<Message> query(final String q) {
		final List<Message> result = new ArrayList<Message>();
		DbUtils.doquery(
				"select * from message where (iscmt!=1 or isfwd=1) and body like ? order by timestamp desc,dbid desc limit 200",
				new PsRsTemplate() {
					@Override
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setString(1, new StringBuilder("%").append(q).append(
								"%").toString());
					}

					public void operate2(ResultSet rs) throws SQLException {
						while (rs.next()) {
							Message msg = new Message();
							getFromRs(msg, rs);
							result.add(msg);
						}
					}
				});
		return result;
	}

	// Db
	public static void rollback(int height) {
		// Deletes messages from blocks at this height and above: 500 removes heights 500, 501 and
		// up. The int is appended into the SQL text.
		DbUtils.doupdate(new StringBuilder("delete from message where height>=")
				.append(height).toString());
	}

	/**
	 * The column list leaves out fwds and dbid, so a new row gets whatever the table supplies for
	 * them until fwdcount sets fwds.
	 */
	public static void insert(final Message msg) {
		DbUtils
				.doupdate(
						"insert into message (id,body,timestamp,height,sender,support,cmts,reflink,reftype,refdesc,iscmt,isfwd) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						new PsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, msg.getId());
								ps.setString(2, msg.getBody());
								ps.setLong(3, msg.getTimestamp());
								ps.setInt(4, msg.getHeight());
								ps.setString(5, msg.getSender());
								ps.setInt(6, msg.getSupport());
								ps.setInt(7, msg.getCmts());
								ps.setString(8, msg.getReflink());
								ps.setString(9, msg.getReftype());
								ps.setString(10, msg.getRefdesc());
								ps.setInt(11, msg.getIscmt());
								ps.setInt(12, msg.getIsfwd());
							}
						});
	}

	/**
	 * Counts comments whose reflink is id and stores the total in that message's cmts; three such
	 * comment rows make cmts 3. count(*) always yields one row, so the update runs even when the
	 * count is 0, and it changes nothing if no message has this id. The update is issued from
	 * inside operate2 while the count result is still being read.
	 */
	public static void cmtcount(final String id) {
		DbUtils
				.doquery(
						"select count(*) from message where reflink=? and iscmt=1",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, id);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								if (rs.next()) {
									final int count = rs.getInt(1);
									DbUtils.doupdate(
											"update message set cmts=? where id=?",
											new PsTemplate() {
												public void operate(PreparedStatement ps)
														throws SQLException {
													ps.setInt(1, count);
													ps.setString(2, id);
												}
											});
								}
							}
						});
	}

	/**
	 * Follows the same steps as cmtcount but counts forwards, rows with isfwd=1 pointing at id,
	 * into fwds.
	 */
	public static void fwdcount(final String id) {
		DbUtils
				.doquery(
						"select count(*) from message where reflink=? and isfwd=1",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, id);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								if (rs.next()) {
									final int count = rs.getInt(1);
									DbUtils.doupdate(
											"update message set fwds=? where id=?",
											new PsTemplate() {
												public void operate(PreparedStatement ps)
														throws SQLException {
													ps.setInt(1, count);
													ps.setString(2, id);
												}
											});
								}
							}
						});
	}

	/**
	 * Counts rows in the support table for this message id and stores the total in support, the
	 * first sort key used by comments.
	 */
	public static void supportcount(final String id) {
		DbUtils.doquery("select count(*) from support where msgid=?",
				new PsRsTemplate() {
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setString(1, id);
					}

					public void operate2(ResultSet rs) throws SQLException {
						if (rs.next()) {
							final int count = rs.getInt(1);
							DbUtils.doupdate(
									"update message set support=? where id=?",
									new PsTemplate() {
										public void operate(PreparedStatement ps)
												throws SQLException {
											ps.setInt(1, count);
											ps.setString(2, id);
										}
									});
						}
					}
				});
	}

	/**
	 * Returns a blank Message with a null id, rather than null, when no row has this id; callers
	 * can test getId() for null.
	 */
	public static Message get(final String id) {
		final Message msg = new Message();
		DbUtils.doquery("select * from message where id=?",
				new PsRsTemplate() {
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setString(1, id);
					}

					public void operate2(ResultSet rs) throws SQLException {
						if (rs.next()) {
							getFromRs(msg, rs);
						}
					}
				});
		return msg;
	}

	// Api
	public static List<Message> recents() {
		// Returns the latest 200 top-level posts and forwards across all senders. It binds no
		// parameter, so it uses a plain RsTemplate instead of PsRsTemplate.
		final List<Message> result = new ArrayList<Message>();
		DbUtils
				.doquery(
						"select * from message where (iscmt=0 or isfwd=1) order by timestamp desc,dbid desc limit 200",
						new RsTemplate() {
							public void operate(ResultSet rs)
									throws SQLException {
								while (rs.next()) {
									Message msg = new Message();
									getFromRs(msg, rs);
									result.add(msg);
								}
							}
						});
		return result;
	}

	/**
	 * Builds the feed for account: posts and forwards from every sender listed in follow rows
	 * where account is the follower, at most 200, newest first. An account that follows nobody
	 * gets an empty list.
	 */
	public static List<Message> personIndex(final String account) {
		final List<Message> result = new ArrayList<Message>();
		DbUtils
				.doquery(
						"select * from message where sender in (select follow from follow where account=?) and (iscmt=0 or isfwd=1) order by timestamp desc,dbid desc limit 200",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, account);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								while (rs.next()) {
									Message msg = new Message();
									getFromRs(msg, rs);
									result.add(msg);
								}
							}
						});
		return result;
	}

	/**
	 * Returns posts and forwards written by account itself, up to 200, newest first.
	 */
	public static List<Message> personPosts(final String account) {
		final List<Message> result = new ArrayList<Message>();
		DbUtils
				.doquery(
						"select * from message where sender=? and (iscmt=0 or isfwd=1) order by timestamp desc,dbid desc limit 200",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, account);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								while (rs.next()) {
									Message msg = new Message();
									getFromRs(msg, rs);
									result.add(msg);
								}
							}
						});
		return result;
	}

	/**
	 * Unlike personPosts, this also keeps comments (any row with iscmt 0 or 1) and allows up to
	 * 1000 rows.
	 */
	public static List<Message> myPosts(final String account) {
		final List<Message> result = new ArrayList<Message>();
		DbUtils
				.doquery(
						"select * from message where sender=? and iscmt<2 order by timestamp desc,dbid desc limit 1000",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, account);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								while (rs.next()) {
									Message msg = new Message();
									getFromRs(msg, rs);
									result.add(msg);
								}
							}
						});
		return result;
	}

	/**
	 * Returns comments on replyto, most supported first, then newest, with dbid as the last
	 * tie-breaker, capped at 1000.
	 */
	public static List<Message> comments(final String replyto) {
		final List<Message> result = new ArrayList<Message>();
		DbUtils
				.doquery(
						"select * from message where reflink=? and iscmt=1 order by support desc,timestamp desc,dbid desc limit 1000",
						new PsRsTemplate() {
							public void operate(PreparedStatement ps)
									throws SQLException {
								ps.setString(1, replyto);
							}

							public void operate2(ResultSet rs)
									throws SQLException {
								while (rs.next()) {
									Message reply = new Message();
									getFromRs(reply, rs);
									result.add(reply);
								}
							}
						});
		return result;
	}

	// commons methods
	private static void getFromRs(Message msg, ResultSet rs) throws SQLException {
		// Fills every field except dbid, which Message has no field for; get and all the list
		// queries use it.
		msg.setId(rs.getString("id"));
		msg.setBody(rs.getString("body"));
		msg.setTimestamp(rs.getLong("timestamp"));
		msg.setHeight(rs.getInt("height"));
		msg.setSender(rs.getString("sender"));
		msg.setSupport(rs.getInt("support"));
		msg.setCmts(rs.getInt("cmts"));
		msg.setFwds(rs.getInt("fwds"));
		msg.setReflink(rs.getString("reflink"));
		msg.setReftype(rs.getString("reftype"));
		msg.setRefdesc(rs.getString("refdesc"));
		msg.setIscmt(rs.getInt("iscmt"));
		msg.setIsfwd(rs.getInt("isfwd"));
	}
}
