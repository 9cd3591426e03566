/*
 * Keeps private messages in the primsg table: an encrypted body with its nonce, sender, recipient,
 * time and block height, plus a read flag. The fields from and to map to the columns sender and
 * recpt, both in insert and in getFromRs. insert leaves read unbound. read marks all of a
 * recipient's messages as read at once, and unread counts those still at read=0. from and to list
 * a sender's outbox and a recipient's inbox, and rollback drops rows from a block height upward.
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

public class PriMsg {
	/**
	 * Stays 0 on a PriMsg built in code; in this class only getFromRs sets it from the table.
	 */
	long dbid = 0;
	String id;
	byte[] msgenc;
	byte[] nonce;
	int height = 0;
	long timestamp;
	/* From address */
	String from;
	/* To address */
	String to;
	/* 1 for read, 0 for unread */
	int read;

	public long getDbid() {
		return dbid;
	}

	public void setDbid(long dbid) {
		this.dbid = dbid;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getMsgenc() {
		return msgenc;
	}

	public void setMsgenc(byte[] msgenc) {
		this.msgenc = msgenc;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	/**
	 * Deletes rows at this height and above: 1200 removes 1200 and later. The int is appended into
	 * the SQL text.
	 */
	public static void rollback(int height) {
		DbUtils.doupdate(new StringBuilder(
				"delete from primsg where height>=").append(height).toString());
	}

	/**
	 * Sets read=1 on every message whose recipient is account, whatever each one's current state.
	 */
	public static void read(final String account) {
		DbUtils.doupdate("update primsg set read=1 where recpt=?", 
				new PsTemplate(){
			public void operate(PreparedStatement ps) throws SQLException {
				ps.setString(1, account);
			}
		});
	}

	/**
	 * Counts account's messages still at read=0; returns 0 when there are none.
	 */
	public static int unread(final String account) {
		// A one-element array holds the count because the anonymous template cannot assign to a
		// local variable of this method.
		final int[] result = new int[1];
		DbUtils.doquery("select count(*) from primsg where recpt=? and read=0",
				new PsRsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}

					@Override
					public void operate2(ResultSet rs) throws SQLException {
						if (rs.next()) {
							result[0] = rs.getInt(1);
						}
					}
				});
		return result[0];
	}

	/**
	 * When no row matches, the result is a fresh PriMsg with dbid 0 and a null id, not null.
	 */
	public static PriMsg get(final String id) {
		final PriMsg msg = new PriMsg();
		DbUtils.doquery("select * from primsg where id=?",
				new PsRsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, id);
					}

					@Override
					public void operate2(ResultSet rs) throws SQLException {
						if (rs.next()) {
							getFromRs(msg, rs);
						}
					}
				});
		return msg;
	}

	/**
	 * Binds from to the sender column and to to recpt; dbid and read are not written here.
	 */
	public static void insert(final PriMsg priMsg) {
		DbUtils.doupdate("insert into primsg (id,sender,recpt,msgenc,nonce,height,timestamp) values (?,?,?,?,?,?,?)",
				new PsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, priMsg.getId());
						ps.setString(2, priMsg.getFrom());
						ps.setString(3, priMsg.getTo());
						ps.setBytes(4, priMsg.getMsgenc());
						ps.setBytes(5, priMsg.getNonce());
						ps.setInt(6, priMsg.getHeight());
						ps.setLong(7, priMsg.getTimestamp());
					}
				});
	}

	/**
	 * Returns up to 1000 messages sent by from, newest first, with dbid breaking ties.
	 */
	public static List<PriMsg> from(final String from) {
		final List<PriMsg> result = new ArrayList<PriMsg>();
		DbUtils.doquery("select * from primsg where sender=? order by timestamp desc,dbid desc limit 1000",
				new PsRsTemplate() {
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, from);
					}

					public void operate2(ResultSet rs) throws SQLException {
						while (rs.next()) {
							PriMsg msg = new PriMsg();
							getFromRs(msg, rs);
							result.add(msg);
						}
					}
				});
		return result;
	}

	/**
	 * Returns up to 1000 messages received by to, in the same order as from.
	 */
	public static List<PriMsg> to(final String to) {
		final List<PriMsg> result = new ArrayList<PriMsg>();
		DbUtils.doquery("select * from primsg where recpt=? order by timestamp desc,dbid desc limit 1000",
				new PsRsTemplate() {
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, to);
					}

					public void operate2(ResultSet rs) throws SQLException {
						while (rs.next()) {
							PriMsg msg = new PriMsg();
							getFromRs(msg, rs);
							result.add(msg);
						}
					}
				});
		return result;
	}

	/**
	 * The sender and recpt columns are read into from and to.
	 */
	private static void getFromRs(PriMsg msg, ResultSet rs) throws SQLException {
		msg.setDbid(rs.getLong("dbid"));
		msg.setId(rs.getString("id"));
		msg.setTimestamp(rs.getLong("timestamp"));
		msg.setHeight(rs.getInt("height"));
		msg.setFrom(rs.getString("sender"));
		msg.setTo(rs.getString("recpt"));
		msg.setMsgenc(rs.getBytes("msgenc"));
		msg.setNonce(rs.getBytes("nonce"));
		msg.setRead(rs.getInt("read"));
	}
}
