/*
 * Keeps one row per recorded block height in the blockhash table, holding the block id and the
 * previous hash. get and getLast return a new Blockhash whose height is -1 when no row exists, and
 * rollback drops rows from a given height upward.
 */
package nxt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nxt.db.DbUtils;
import nxt.db.PsTemplate;
import nxt.db.RsTemplate;

public class Blockhash {

	
	int height;
	String blockid;
	String prehash;
	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getPrehash() {
		return prehash;
	}

	public void setPrehash(String prehash) {
		this.prehash = prehash;
	}

	
	public String getBlockid() {
		return blockid;
	}

	public void setBlockid(String blockid) {
		this.blockid = blockid;
	}

	public static void insert(final Blockhash bh){
		DbUtils.doupdate(
				"insert into blockhash (height,blockid,prehash) values (?,?,?)",
				new PsTemplate(){

					@Override
					public void operate(PreparedStatement ps) throws SQLException {
						ps.setInt(1, bh.getHeight());
						ps.setString(2, bh.getBlockid());
						ps.setString(3, bh.getPrehash());
					}
			
		});
	}
	
	/**
	 * Deletes the given height and every higher one; rollback(100) removes 100, 101 and so on, and
	 * keeps 99.
	 */
	public static void rollback(int height){
		DbUtils.doupdate(
				"delete from blockhash where height>="+height
		);
	}
	public static Blockhash get(int height){
		final Blockhash bh=new Blockhash();
		DbUtils.doquery("select * from blockhash where height="+height,
				new RsTemplate() {
					
					@Override
					public void operate(ResultSet rs) throws SQLException {
						if(rs.next()){
							bh.setHeight(rs.getInt("height"));
							bh.setBlockid(rs.getString("blockid"));
							bh.setPrehash(rs.getString("prehash"));
						}else{
							// -1 marks a missing row; blockid and prehash stay null.
							bh.setHeight(-1);
						}
					}
						

				});
		return bh;
	}
	public static Blockhash getLast(){
		final Blockhash bh=new Blockhash();
		DbUtils.doquery("select * from blockhash order by height desc limit 1",
				new RsTemplate() {
					
					@Override
					public void operate(ResultSet rs) throws SQLException {
						// Sorting by descending height with limit 1 means only an empty table
						// reaches the -1 branch.
						if(rs.next()){
							bh.setHeight(rs.getInt("height"));
							bh.setBlockid(rs.getString("blockid"));
							bh.setPrehash(rs.getString("prehash"));
						}else{
							bh.setHeight(-1);
						}
					}
						

				});
		return bh;
	}
}
