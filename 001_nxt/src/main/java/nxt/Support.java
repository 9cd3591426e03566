/*
 * Records which account supported which message in the support table, with a block height. A
 * height of 0 marks a row not yet seen in a block. deleteUnpublished removes only such rows,
 * updateHeight sets the height of an account and msgid pair, and rollback removes rows at or above
 * a height. get and exist look a pair up and write the found dbid and height back into the Support
 * passed in.
 */
package nxt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nxt.db.DbUtils;
import nxt.db.PsRsTemplate;
import nxt.db.PsTemplate;

public class Support {
	long dbid = 0;
	String msgid;
	/**
	 * Defaults to "M". insert stores it as given, but get does not read it back.
	 */
	String msgtype = "M";
	String account;
	int height = 0;

	public long getDbid() {
		return dbid;
	}

	public void setDbid(long dbid) {
		this.dbid = dbid;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public static void insert(final Support s) {
		DbUtils.doupdate(
				"insert into support (msgid,msgtype,account,height) values (?,?,?,?)",
				new PsTemplate() {
					public void operate(PreparedStatement ps)
							throws SQLException {
						ps.setString(1, s.getMsgid());
						ps.setString(2, s.getMsgtype());
						ps.setString(3, s.getAccount());
						ps.setInt(4, s.getHeight());
					}
				});
	}

	/**
	 * Changes every row for this account and msgid, so duplicate pairs would all get the same
	 * height.
	 */
	public static void updateHeight(final Support s) {
		DbUtils.doupdate("update support set height=? where account=? and msgid=?", 
				new PsTemplate() {
			public void operate(PreparedStatement ps) throws SQLException {
				ps.setInt(1, s.getHeight());
				ps.setString(2, s.getAccount());
				ps.setString(3, s.getMsgid());
			}		
		});
	}
	
	public static void deleteUnpublished(final Support s) {
		DbUtils.doupdate("delete from support where account=? and msgid=? and height=0",
				new PsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, s.getAccount());
						ps.setString(2, s.getMsgid());
					}
				});
	}

	/**
	 * Deletes the supports read from blocks at this height or above. Unpublished rows, at height
	 * 0, are kept.
	 */
	public static void rollback(final int height) {
		// Rows at height 0 survive only when height is at least 1; rollback(0) deletes them too.
		DbUtils.doupdate("delete from support where height>=?",
				new PsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setInt(1, height);
					}
				});
	}

	/**
	 * Fills dbid and height of s from the first matching row; when none matches, s is left as it
	 * was.
	 */
	public static void get(final Support s) {
		DbUtils.doquery("select * from support where account=? and msgid=?",
				new PsRsTemplate() {
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, s.getAccount());
						ps.setString(2, s.getMsgid());
					}

					public void operate2(ResultSet rs) throws SQLException {
						if (rs.next()) {
							s.setDbid(rs.getLong("dbid"));
							s.setHeight(rs.getInt("height"));
						}
					}
				});
	}

	/**
	 * s should start with dbid 0, because get leaves dbid untouched when nothing matches, and a
	 * leftover positive dbid would still read as found.
	 */
	public static boolean exist(final Support s) {
		Support.get(s);
		if (s.getDbid() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
