/*
 * Persists action records in the action table, each with an account, a group id, a JSON string, a
 * type and a reply id. Rows are written by insert, changed only in their JSON by update, and
 * removed by dbid or by account and type. The read methods count rows per account or per type, or
 * load them into Action objects through setAction.
 */
package nxt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxt.db.DbUtils;
import nxt.db.PsRsTemplate;
import nxt.db.PsTemplate;

public class Action {


	/**
	 * Insert leaves this column out, so it is set only when a row is read back through setAction.
	 */
	long dbid;
	String account;
	/**
	 * Written as 0 by insert unless a caller sets it.
	 */
	int groupid=0;
	String jsonstr;
	String type;
	String rid;//reply id
	
	public long getDbid() {
		return dbid;
	}
	public void setDbid(long dbid) {
		this.dbid = dbid;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public int getGroupid() {
		return groupid;
	}
	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}
	public String getJsonstr() {
		return jsonstr;
	}
	public void setJsonstr(String jsonstr) {
		this.jsonstr = jsonstr;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getRid() {
		return rid;
	}
	public void setRid(String rid) {
		this.rid = rid;
	}
	public static void insert(final Action a){
		DbUtils.doupdate(
				"insert into action (account,groupid,jsonstr,type,rid) values (?,?,?,?,?)",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, a.getAccount());
						ps.setInt(2, a.getGroupid());
						ps.setString(3, a.getJsonstr());
						ps.setString(4, a.getType());
						ps.setString(5, a.getRid());
					}
			
		});
	}
	
	/**
	 * Only the JSON text changes; the row is found by dbid, so the object must come from a read
	 * that filled it.
	 */
	public static void update(final Action a){
		DbUtils.doupdate(
				"update action set jsonstr=? where dbid=?",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, a.getJsonstr());
						ps.setLong(2, a.getDbid());
					}
			}
		);
	}
	
	public static void delete(long dbid){
		DbUtils.doupdate(
				"delete from action where dbid="+dbid
		);
	}
	/**
	 * Removes every row of this type for the account, whatever its reply id.
	 */
	public static void deleteType(final String account,final String type){
		DbUtils.doupdate(
				"delete from action where account=? and type=?",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
						ps.setString(2, type);
					}
			}
		);
	}
	/**
	 * Narrows the delete to one reply id; a null rid matches no rows, since SQL equality with NULL
	 * is never true.
	 */
	public static void deleteType(final String account,final String type,final String rid){
		DbUtils.doupdate(
				"delete from action where account=? and type=? and rid=?",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
						ps.setString(2, type);
						ps.setString(3,rid);
					}
			}
		);
	}
	
	/**
	 * Maps each type to its row count. Example: two "like" rows and one "reply" row give {like=2,
	 * reply=1}; a type with no rows is absent, and an account with no rows gives an empty map.
	 */
	public static Map<String,Integer> accountActionCount(final String account){
		final Map<String,Integer> result=new HashMap<String,Integer>();
		DbUtils.doquery("select type,count(*) from action where account=? group by type",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						
						while(rs.next()){
							result.put(rs.getString(1), rs.getInt(2));
						}
					}
				});
		return result;
	}
	public static int accountCount(final String account){
		// A one-element array lets the anonymous callback write the count back to this method.
		final int[] count=new int[1];
		DbUtils.doquery("select count(*) from action where account=?",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						
						// An ungrouped count(*) returns exactly one row, so the loop runs once and
						// copies the count, which is 0 for an account with no actions.
						while(rs.next()){
							count[0]=rs.getInt(1);
						}
					}
				});
		return count[0];
	}
	
	/**
	 * Newest first, by descending dbid.
	 */
	public static List<Action> accountActions(final String account){
		final List<Action> result=new ArrayList<Action>();
		DbUtils.doquery("select * from action where account=? order by dbid desc",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							Action a=new Action();
							setAction(a, rs);
							result.add(a);
						}
						
					}
				});
		return result;
	}
	
	/**
	 * Unlike the overload above, this sorts by ascending dbid and so returns the oldest rows.
	 * Example: with dbids 1 to 10 and a limit of 3, it returns 1, 2 and 3.
	 */
	public static List<Action> accountActions(final String account,int limit){
		final List<Action> result=new ArrayList<Action>();
		DbUtils.doquery("select * from action where account=? order by dbid limit "+limit,
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, account);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						while(rs.next()){
							Action a=new Action();
							setAction(a, rs);
							result.add(a);
						}
						
					}
				});
		return result;
	}
	
	/**
	 * Reads every column of the current row, which the caller has already reached with next.
	 */
	private static void setAction(Action a,ResultSet rs) throws SQLException{
		a.setDbid(rs.getLong("dbid"));
		a.setAccount(rs.getString("account"));
		a.setGroupid(rs.getInt("groupid"));
		a.setJsonstr(rs.getString("jsonstr"));
		a.setType(rs.getString("type"));
		a.setRid(rs.getString("rid"));
	}
}
