/*
 * Stores and reads rows of the history table, each a transaction id, sender, time, block height
 * and an optional message with its hash. Static methods build the SQL and hand parameter binding
 * and row reading to DbUtils through anonymous templates, and setRs maps a row back into a
 * History. insert can store a row with a hash but no message. withoutMsgs finds such rows, and
 * update later fills in message and istext by dbid. rollback drops everything from a block height
 * upward.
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

public class History {
	long dbid;
	String txid;
	String sender;
	long epochtime;
	byte[] message;
	byte[] msghash;
	int height;
	/**
	 * Starts at 0, the value withoutMsgs filters on; update writes whatever istext the caller has
	 * set.
	 */
	int istext = 0;

	public long getDbid() {
		return dbid;
	}

	public void setDbid(long dbid) {
		this.dbid = dbid;
	}

	public String getTxid() {
		return txid;
	}

	public void setTxid(String txid) {
		this.txid = txid;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public byte[] getMsghash() {
		return msghash;
	}

	public void setMsghash(byte[] msghash) {
		this.msghash = msghash;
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

	public long getEpochtime() {
		return epochtime;
	}

	public void setEpochtime(long epochtime) {
		this.epochtime = epochtime;
	}

	public int getIstext() {
		return istext;
	}

	public void setIstext(int istext) {
		this.istext = istext;
	}

	/**
	 * Removes rows at the given height and above: height 100 deletes rows at 100, 101 and so on.
	 * The int is appended straight into the SQL text.
	 */
	public static void rollback(int height) {
		DbUtils.doupdate(new StringBuilder("delete from history where height>=")
				.append(height).toString());
	}

	/**
	 * Pages backwards through rows that have a hash but no message, returning up to 20 rows whose
	 * dbid is below begin, highest dbid first. For the next page, pass the smallest dbid returned.
	 * With matching dbids 1 to 50, begin 31 yields 30 down to 11, and Long.MAX_VALUE as begin
	 * gives the newest page.
	 */
	public static List<History> withoutMsgs(final long begin) {
		final List<History> histories = new ArrayList<History>();
		DbUtils.doquery(
				"select * from history where message is null and msghash is not null and istext=0 and dbid<? order by dbid desc limit 20",
				new PsRsTemplate() {
					public void operate2(ResultSet rs) throws SQLException {
						while (rs.next()) {
							History his = new History();
							setRs(his, rs);
							histories.add(his);
						}
					}

					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setLong(1, begin);
					}
				});
		return histories;
	}

	/**
	 * dbid is not written here, so the History passed in keeps dbid 0. Read the row back with get
	 * before calling update.
	 */
	public static void insert(final History history) {
		DbUtils.doupdate(
				"insert into history (txid,message,msghash,height,sender,epochtime,istext) values (?,?,?,?,?,?,?)",
				new PsTemplate() {
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setString(1, history.getTxid());
						ps.setBytes(2, history.getMessage());
						ps.setBytes(3, history.getMsghash());
						ps.setInt(4, history.getHeight());
						ps.setString(5, history.getSender());
						ps.setLong(6, history.getEpochtime());
						ps.setInt(7, history.getIstext());
					}
				});
	}

	/**
	 * Matches on dbid alone, so history must carry the dbid of a row read through get or
	 * withoutMsgs.
	 */
	public static void update(final History history) {
		DbUtils.doupdate(
				"update history set message=?,istext=? where dbid=?",
				new PsTemplate() {
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setBytes(1, history.getMessage());
						ps.setInt(2, history.getIstext());
						ps.setLong(3, history.getDbid());
					}
				});
	}

	/**
	 * When no row has this txid, the result is a fresh History with dbid 0 and a null txid, not
	 * null. If several rows match, only the first one read is used.
	 */
	public static History get(final String txid) {
		final History his = new History();
		DbUtils.doquery("select * from history where txid=?", new PsRsTemplate() {
			public void operate(PreparedStatement ps) throws SQLException {
				ps.setString(1, txid);
			}

			public void operate2(ResultSet rs) throws SQLException {
				if (rs.next()) {
					setRs(his, rs);
				}
			}
		});
		return his;
	}

	/**
	 * Copies every column, dbid included, into his; both get and withoutMsgs rely on it.
	 */
	private static void setRs(History his, ResultSet rs) throws SQLException {
		his.setDbid(rs.getLong("dbid"));
		his.setTxid(rs.getString("txid"));
		his.setMessage(rs.getBytes("message"));
		his.setMsghash(rs.getBytes("msghash"));
		his.setHeight(rs.getInt("height"));
		his.setSender(rs.getString("sender"));
		his.setEpochtime(rs.getLong("epochtime"));
		his.setIstext(rs.getInt("istext"));
	}
}
