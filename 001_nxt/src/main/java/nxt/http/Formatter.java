/*
 * Formats values for HTML pages built from one HTTP request: localized strings, private message
 * text, account display names, a disabled attribute and timestamps. The constructor reads the
 * request's language once, and that language picks the string table in lang and the date patterns
 * in time. Message and account text goes through filterChar so it is HTML-escaped before it is
 * returned. The SimpleDateFormat fields belong to the instance and are not thread-safe, so
 * concurrent calls on one Formatter would share them.
 */
package nxt.http;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nxt.Account;
import nxt.PriMsg;

public class Formatter {
  
  String language = "en";
  HttpServletRequest req;
  
  /**
   * The language stays "en" when UtilPage.getLang returns null.
   */
  public Formatter(HttpServletRequest req){
    this.req = req;
    String lang = UtilPage.getLang(req);
    if (lang != null){
      this.language = lang;
    }
  }
  
  @SuppressWarnings("unchecked")
  public String decrypt(String refname, Object value) {
    PriMsg pm = (PriMsg)value;
    String result = null;
    // A non-empty nonce marks the message as encrypted, so its bytes cannot be shown directly. Its
    // text appears only if the session map "msgs" holds an entry under the message's dbid;
    // otherwise the localized decrypt link text is returned.
    if (pm.getNonce() != null && pm.getNonce().length != 0) {
      // encrypted
      HttpSession session = req.getSession();
      Map<Long,String> msgs = (Map)session.getAttribute("msgs");
      if (msgs != null && msgs.containsKey(pm.getDbid())) {
        result = msgs.get(pm.getDbid());
        result = filterChar(result); 
      } else {
        result = lang("encrypted.decrypt.link",null);
      }
    } else { // plain text
      try {
        // A plain message keeps its text as UTF-8 bytes in msgenc.
        result = new String(pm.getMsgenc(), "UTF-8");
        result = filterChar(result); 
      } catch (UnsupportedEncodingException e) {
        result = "UnsupportedEncodingException";
      }
    }
    return result;
  }
  
  private String filterChar(String txt){
    if (txt == null){
      return null;
    }
    // "&" must be replaced first, or the ampersands of the entities added below would be escaped
    // again, turning "<" into "&amp;lt;".
    txt = txt.replace("&", "&amp;");
    txt = txt.replace("<", "&lt;");
    txt = txt.replace(">", "&gt;");
    txt = txt.replace("\"", "&quot;");
    txt = txt.replace("'", "&#39;");
    return txt;
  }
  
  /**
   * The key is looked up in the current language, then in English, then returned unchanged. For
   * example, with language "zh" and a key found only in the English table, the English text is
   * returned.
   */
  public String lang(String refname, Object value) {
    Map<String,Map<String,String>> langmap = LangMap.instance;
    String result = null;
    Map<String,String> langs = langmap.get(language);
    if (langs != null){
      result = langs.get(refname);
    }
    if (result == null){
      langs = langmap.get("en");
      if (langs != null){
        result = langs.get(refname);
      }
    }
    if (result == null){
      result = refname;
    }
    return result;
  }
  
  public String accname(String refname, Object value) {
    if (value == null){
      return "";
    }else{
      String account = value.toString();
      Account acc = Account.get(account);
      // An empty account field with input under 10 characters is shown escaped as given. Longer
      // input falls through to the guest name below.
      if(acc.getAccount() == null || acc.getAccount().length() == 0){ 
        if (account.length() < 10){ 
          return filterChar(account);
        } 
      } else {
        if (acc.getName() != null 
            && acc.getName().trim().length() > 0){
          return filterChar(acc.getName());
        } else if (acc.getLocalname() != null
            && acc.getLocalname().trim().length() > 0){
          return filterChar(acc.getLocalname());
        }
      }
      // fall back to a guest name built from the last 5 characters of the account
      return "Guest-" + filterChar(account.substring(account.length() - 5).toLowerCase());
    }
  }
  
  public String disabled(String refname, Object value) {
    // Only Boolean.TRUE yields the attribute; null and every other value give "".
    if (Boolean.TRUE.equals(value)){
      return "disabled";
    }else{
      return "";
    }
  }

  DateFormat hm = new SimpleDateFormat("'Today' HH:mm");
  DateFormat hmzh = new SimpleDateFormat("今天 HH:mm");
  DateFormat ymd = new SimpleDateFormat("yyyyMMdd");
  DateFormat mdhm = new SimpleDateFormat("MMM d HH:mm");
  DateFormat mdhmzh = new SimpleDateFormat("M月d日  HH:mm");
  DateFormat ymdhm = new SimpleDateFormat("MMM d, yyyy HH:mm");
  DateFormat ymdhmzh = new SimpleDateFormat("yyyy年M月d日  HH:mm");
  /**
   * secs are converted to milliseconds, and both that time and now are rendered as yyyyMMdd in the
   * default time zone. Equal strings select the time-only format, equal first four characters (the
   * same year) select month and day, and anything else shows the full date.
   */
  public String time(String refname, long secs) {
    long stamp = secs * 1000;
    String yyyymmdd = ymd.format(stamp);
    String yyyymmddcur = ymd.format(System.currentTimeMillis());
    // Only "zh" selects the Chinese patterns; every other language uses the English ones.
    boolean iszh = "zh".equals(language);
    if (yyyymmdd.equals(yyyymmddcur)) {
      return iszh ? hmzh.format(stamp) : hm.format(stamp);
    } else {
      if (yyyymmdd.substring(0,4).equals(yyyymmddcur.substring(0,4))) {
        return iszh ? mdhmzh.format(stamp) : mdhm.format(stamp);
      } else {
        return iszh ? ymdhmzh.format(stamp) : ymdhm.format(stamp);
      }
    }
  }
}
