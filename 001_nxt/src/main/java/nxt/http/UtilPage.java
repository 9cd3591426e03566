/*
 * Shared helpers for the page handlers: input checks that throw or return false with localized
 * messages, language detection from Accept-Language, reading the uid login cookie, and setting
 * quoted-message variables for templates. The getLogin variant that takes a context also stores
 * the uid in it and adds a warning message when Peer.apiok is false, so every page that calls it
 * shows both.
 */
package nxt.http;

import quasarel.VarContext;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import nxt.Message;
import nxt.peer.Peer;
import nxt.util.Logger;

public class UtilPage {

	/**
	 * Only non-null text with at least one non-whitespace character passes; anything else throws
	 * with the txt.not.empty message.
	 */
	public static void checkEmpty(HttpServletRequest req, String txt) throws ServletException {
		if(txt!=null && txt.trim().length()!=0){
			return;
		}
		throw new ServletException(getLangMsg(req,"txt.not.empty"));
	}

	public static void checkText(HttpServletRequest req, String txt) throws ServletException {
		// Null text passes; only text longer than 255 chars throws.
		if(txt!=null && txt.length()>255){
			throw new ServletException(getLangMsg(req,"txt.length.exceed"));
		}
	}

	/**
	 * A name passes only if it is non-blank, at most 25 UTF-8 bytes, has no leading or trailing
	 * space and contains none of the listed characters. For example, nine 3-byte characters make
	 * 27 bytes and fail.
	 */
	public static boolean checkName(String name){

		if(name.trim().length()==0) return false;

		try{
			if(name.getBytes("UTF-8").length>25){
				return false;
			}
		}catch(Exception e){
			return false;
		}

		if(name.startsWith(" ") || name.endsWith(" ")){
			return false;
		}

		if(
			name.indexOf("<")>-1 || name.indexOf(">")>-1 ||
			name.indexOf("\"")>-1 ||
			name.indexOf("'")>-1 ||
			name.indexOf("+")>-1 ||
			name.indexOf("?")>-1 ||
			name.indexOf("&")>-1
		){
			return false;
		}

		if(
				name.indexOf("/")>-1 || name.indexOf("\\")>-1 ||
				name.indexOf("#")>-1 ||
				name.indexOf("{")>-1 || name.indexOf("}")>-1 ||
				name.indexOf("(")>-1 || name.indexOf(")")>-1 ||
				name.indexOf("[")>-1 || name.indexOf("]")>-1 ||
				name.indexOf("%")>-1 ||
				name.indexOf("=")>-1 ||
				name.indexOf(":")>-1 ||
				name.indexOf("`")>-1
				){
			return false;
		}

		return true;
	}

	public static String getLangMsg(HttpServletRequest req, String refname){

		// A new Formatter is built from the request on each call, and refname is looked up with no
		// arguments.
		Formatter f = new Formatter(req);

		return f.lang(refname,null);
	}

	/**
	 * Keeps only the primary subtag of the first listed language: "en-US,en;q=0.9" becomes "en-US"
	 * and then "en". A missing header returns null.
	 */
	public static String getLang(HttpServletRequest req){

		String alang = req.getHeader("Accept-Language");

		Logger.logDebug("Accept-Language: "+alang);

		if(alang!=null){

			int idx = alang.indexOf(",");

			if(idx>0){
				alang = alang.substring(0,idx);
			}

			idx = alang.indexOf(";");

			if(idx>0){
				alang = alang.substring(0,idx);
			}

			idx = alang.indexOf("-");

			if(idx>0){
				alang = alang.substring(0,idx);
			}
		}

		return alang;
	}

	public static String getLogin(HttpServletRequest req){
		return UtilPage.getCookieValue(req, "uid");
	}

	public static String getLogin(HttpServletRequest req, VarContext root){

		String uid = UtilPage.getCookieValue(req, "uid");

		root.setVar("uid",uid);

		if(!Peer.apiok) {
			root.setVar("respmsg", UtilPage.getLangMsg(req,"api.not.ok"));
		}

		return uid;
	}

	/**
	 * Returns the value of the first cookie with that name, or null when none matches or the
	 * request carries no cookies.
	 */
	public static String getCookieValue(HttpServletRequest req,String name) {

	    Cookie[] cookies = req.getCookies();

	    if( cookies != null ) {

	      for (Cookie cook : cookies) {
	          if (name.equals(cook.getName())){
	              return (cook.getValue());
	          }
	      }

	      return null;

	    }else {

	      return null;

	    }

	  }

	/**
	 * For a message that quotes another, sets ref and r. If the quoted message has a ref type, it
	 * also sets refislink and fills an empty refdesc from the quoted body. Otherwise it sets
	 * islink when the message itself has a ref type.
	 */
	public static void checkTweetRef(VarContext vc,Message msg){

		if(msg.getReflink()!=null){

			Message ref = Message.get(msg.getReflink());

			vc.setVar("ref", true);
			vc.setVar("r",ref);

			if(ref.getReftype()!=null){

				vc.setVar("refislink", true);

				if(msg.getRefdesc()==null){
					msg.setRefdesc(ref.getBody());
				}

			}

		}else{

			if(msg.getReftype()!=null){
				vc.setVar("islink", true);
			}

		}

	}

}
