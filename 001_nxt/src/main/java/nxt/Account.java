/*
 * Stores and reads per-account profile rows in the account table through DbUtils query and update
 * templates. Each row holds a name, description, height and local name. Reads build a fresh
 * Account and leave its account field null when no row matches, and the static setters use that
 * null to choose between insert and update. Name changes are gated by checkNameUnique, which
 * counts only rows with a positive height held by a different account.
 */
package nxt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nxt.db.DbUtils;
import nxt.db.PsRsTemplate;
import nxt.db.PsTemplate;

public class Account {

	
	/**
	 * Null until a row is loaded; get and getByName return an object with this still null to mean
	 * no match.
	 */
	String account=null;
	String name;//twitter name
	String description;
	int height=0;
	String localname;
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}



	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	
	public String getLocalname() {
		return localname;
	}

	public void setLocalname(String localname) {
		this.localname = localname;
	}

	
	public static boolean setAccountName(final Account ac){
		// Returns false before writing anything when another account with a positive height
		// already uses this name, ignoring case.
		if(!checkNameUnique(ac))
			return false;
		String accntno=ac.getAccount();
		Account accnt=Account.get(accntno);
		
		if(accnt.getAccount()==null){
			// With no stored row, the whole incoming object is written, including its description
			// and local name.
			insert(ac);
		}else{
			accnt.setName(ac.getName());
			// A new name clears any stored local name, while the stored description is kept.
			accnt.setLocalname(null);
			accnt.setHeight(ac.getHeight());
			update(accnt);
		}
		return true;
	}
	
	public static boolean setLocalName(final Account ac){
		String accntno=ac.getAccount();
		Account accnt=Account.get(accntno);
		if(accnt.getAccount()==null){
			// Only the account number and local name are set, so the new row gets a null name and
			// height 0, which checkNameUnique ignores.
			accnt=new Account();
			accnt.setAccount(accntno);
			accnt.setLocalname(ac.getLocalname());
			insert(accnt);
		}else{
			accnt.setLocalname(ac.getLocalname());
			update(accnt);
		}
		return true;
	}
	
	public static boolean setAccountDesc(final Account ac){
		String accntno=ac.getAccount();
		Account accnt=Account.get(accntno);
		if(accnt.getAccount()==null){
			insert(ac);
		}else{
			accnt.setDescription(ac.getDescription());
			// A height of 0 or less leaves the stored height unchanged.
			if(ac.getHeight()>0)
				accnt.setHeight(ac.getHeight());
			update(accnt);
		}
		return true;
	}
	
	public static boolean checkNameUnique(final Account ac){
		final Account acc=new Account();
		// Its account field is filled only when a conflicting row is found. Example: a row named
		// "Bob" with height 5 under another account makes "bob" non-unique.
		DbUtils.doquery(
				"select * from account where lower(name)=lower(?) and account!=? and height>0",
				new PsRsTemplate() {

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, ac.getName());
						ps.setString(2,ac.getAccount());
					}

					@Override
					public void operate2(ResultSet rs) throws SQLException {
						if(rs.next()){
							acc.setAccount(rs.getString("account"));
						}
					}
				}
		);
		if(acc.getAccount()==null)
			return true;
		else
			return false;
	}
	
	public static void insert(final Account acc){
		DbUtils.doupdate(
				"insert into account (account,name,description,height,localname) values (?,?,?,?,?)",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, acc.getAccount());
						ps.setString(2, acc.getName());
						ps.setString(3, acc.getDescription());
						ps.setInt(4, acc.getHeight());
						ps.setString(5, acc.getLocalname());
					}
			
		});
	}

	public static void update(final Account acc){
		DbUtils.doupdate(
				"update account set name=?,description=?,height=?,localname=? where account=?",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, acc.getName());
						ps.setString(2, acc.getDescription());
						ps.setInt(3, acc.getHeight());
						ps.setString(4, acc.getLocalname());
						ps.setString(5, acc.getAccount());
					}
			
		});
	}
	public static Account get(final String no){
		final Account acc=new Account();
		DbUtils.doquery("select * from account where account=?",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, no);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						// At most one row is copied; with no row, acc keeps every default,
						// including height 0.
						if(rs.next()){
							setAccount(acc,rs);
						}
					}
				});
		return acc;
	}
	
	public static Account getByName(final String name){
		final Account acc=new Account();
		DbUtils.doquery("select * from account where lower(name)=lower(?)",
				new PsRsTemplate() {
					
					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setString(1, name);
					}
					
					@Override
					public void operate2(ResultSet rs) throws SQLException {
						// Names match case-insensitively, so several rows could match; only the
						// first returned is used.
						if(rs.next()){
							setAccount(acc,rs);
						}
					}
				});
		return acc;
	}
	
	/**
	 * Copies every column of the current row; the caller must already have moved the cursor with
	 * next.
	 */
	private static void setAccount(Account acc,ResultSet rs) throws SQLException{
		acc.setAccount(rs.getString("account"));
		acc.setName(rs.getString("name"));
		acc.setLocalname(rs.getString("localname"));
		acc.setDescription(rs.getString("description"));
		acc.setHeight(rs.getInt("height"));
	}
}
