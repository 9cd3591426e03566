/*
 * Stores who follows whom in the follow table, one row per account and followed account, together
 * with the block height the row came from. record replaces any existing row for the pair, while
 * cancel and rollback delete rows. The read methods count or list the followers of an account,
 * matched on the follow column, and the accounts it follows, matched on the account column.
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

public class Follow {


	/**
	 * Stays 0 unless get finds a row, which is what exist checks.
	 */
	long dbid=0;
	String account;
	String follow;
	int height=0;
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getFollow() {
		return follow;
	}
	public void setFollow(String follow) {
		this.follow = follow;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public long getDbid() {
		return dbid;
	}
	public void setDbid(long dbid) {
		this.dbid = dbid;
	}
	/**
	 * Deleting first keeps record from leaving two rows for the same pair; recording an existing
	 * follow again only replaces its height.
	 */
	public static void record(final Follow follow){
		cancel(follow);
		DbUtils.doupdate(
				"insert into follow (account,follow,height) values (?,?,?)",
				new PsTemplate(){
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, follow.getAccount());
						ps.setString(2, follow.getFollow());
						ps.setInt(3, follow.getHeight());
					}
			
		});
	}
	/**
	 * Removes the pair whatever its height.
	 */
	public static void cancel(final Follow follow){
		DbUtils.doupdate(
				"delete from follow where account=? and follow=?",
				new PsTemplate(){
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, follow.getAccount());
						ps.setString(2, follow.getFollow());
					}
		});
	}
	/**
	 * Deletes the follows read from blocks at this height or above; local rows have height 0.
	 */
	public static void rollback(final int height){
		// Example: rollback(5) keeps rows at heights 0 to 4 and deletes everything from 5 up.
		DbUtils.doupdate(
				"delete from follow where height>=?",
				new PsTemplate(){
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setInt(1, height);
					}
		});
	}
	
	
	/**
	 * Fills dbid and height on the given object from the first matching row; without a match, both
	 * keep the values they had.
	 */
	public static void get(final Follow f){
		
		DbUtils.doquery("select * from follow where account=? and follow=?",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, f.getAccount());
						ps.setString(2, f.getFollow());
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						if(rs.next()){
							f.setDbid(rs.getLong("dbid"));
							f.setHeight(rs.getInt("height"));
						}
						
					}
				});
		
	}
	/**
	 * Returns true only when dbid ends above 0; a new Follow starts at 0, so it stays false unless
	 * get finds a row with a positive dbid.
	 */
	public static boolean exist(final Follow f){
		get(f);
		if(f.getDbid()>0)
			return true;
		else
			return false;
	}
	public static int getFansCount(final String account){
		// The one-element array lets the callback hand back the single count(*) row, which is 0
		// when nobody follows the account.
		final int[] count=new int[1];
		DbUtils.doquery("select count(*) from follow where follow=?",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							count[0]=rs.getInt(1);
						}
					}
				});
		return count[0];
	}
	
	/**
	 * Lists the followers of the account, newest dbid first; only account and follow are filled,
	 * so dbid and height stay 0.
	 */
	public static List<Follow> getFans(final String account){
		final List<Follow> result=new ArrayList<Follow>();
		DbUtils.doquery("select * from follow where follow=? order by dbid desc",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							Follow f=new Follow();
							f.setAccount(rs.getString("account"));
							f.setFollow(rs.getString("follow"));
							result.add(f);
						}
						
					}
				});
		return result;
	}
	
	public static int getFollowCount(final String account){
		final int[] count=new int[1];
		DbUtils.doquery("select count(*) from follow where account=?",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							count[0]=rs.getInt(1);
						}
					}
				});
		return count[0];
	}

	/**
	 * Lists the accounts this account follows, newest first, with the same partial fill as
	 * getFans.
	 */
	public static List<Follow> getFollows(final String account){
		final List<Follow> result=new ArrayList<Follow>();
		DbUtils.doquery("select * from follow where account=? order by dbid desc",
				new PsRsTemplate() {
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							Follow f=new Follow();
							f.setAccount(rs.getString("account"));
							f.setFollow(rs.getString("follow"));
							result.add(f);
						}
						
					}
				});
		return result;
	}
}
