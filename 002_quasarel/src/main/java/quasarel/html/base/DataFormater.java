/*
 * Static formatters that turn a value into text for an HTML page: HTML and JavaScript escaping, a
 * shortened label with a tooltip, rounded decimals, and attribute fragments such as checked,
 * disabled, readonly or a CSS display value. Each takes a key and a value. None reads the key
 * itself, and date hands it on to yyyymmdd. Many treat null and the UnDefined marker as an empty
 * result, though the exact answer differs per method.
 */
package quasarel.html.base;

import quasarel.UnDefined;
import quasarel.util.DataFormat;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class DataFormater extends DataFormat{
	
	/**
	 * Null gives a fixed placeholder text; an UnDefined value is not caught and prints its own
	 * toString.
	 */
	public static String no(String k,Object v){
		if(v==null){
			return "无编号";
		}
		return v.toString();
	}
	
	/**
	 * The spaces inside the CDATA markers become part of the text, adding one at each end.
	 */
	public static String cdata(String k, Object value){
		if(value == null){
			return "";
		}
		return "<![CDATA[ " + value.toString() + " ]]>";
	};
	/**
	 * 把str转换成grid的checkbox状态
	 * @param k
	 * @param v
	 * @return
	 */
	public static String gridch(String k, Object v){
	     // Only the exact strings Y and y give 1; anything else, including null and Boolean true,
	     // gives 0.
	     if(!"Y".equals(v) && !"y".equals(v)) {
			return "0";
		 }else{
	       return "1";
		 }
}

	public static String substring(String k,Object v0){
		if(v0==null){
			return null;
		}
		String value=v0.toString();
		try {
			byte[] bts=value.getBytes("GBK");
			// Length is counted in GBK bytes, where a Chinese character takes two, so up to 15
			// Chinese or 30 ASCII characters are returned in full.
			if(bts.length<=30){
				return escapeHtml(value);
			}
			// The full text goes into the title tooltip; both the title and the shortened text are
			// escaped. A character split by the 30-byte cut is dropped.
			String cut=new String(bts,0,30,"GBK");
			// If byte 30 splits a two-byte character, its lone half decodes to a replacement
			// character, so the cut stops being a prefix of value and its last character is
			// removed; e.g. 29 ASCII letters followed by a Chinese character leave just the 29
			// letters.
			if(!value.startsWith(cut)){
				cut=cut.substring(0,cut.length()-1);
			}
			return "<span title=\""+escapeHtml(value)+"\">"+escapeHtml(cut)+"</span>";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return escapeHtml(value);
	}

	/**
	 * Escapes the five characters that are special in text and in double- or single-quoted
	 * attributes, so the result can sit inside the title attribute.
	 */
	private static String escapeHtml(String s){
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Only < and > are escaped here; & and quotes pass through unchanged.
	 */
	public static String tohtml(String k,Object body){
		if(body==null){
			return null;
		}
		// Spaces become &nbsp; so runs of spaces are kept, and each newline gets a <br> while the
		// newline itself stays.
		return body.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll(" ", "&nbsp;").replaceAll("\n", "<br>\n");
	}
	
	/**
	 * Doubling backslashes must come before the quote steps, or the backslashes those steps add
	 * would be doubled again.
	 */
	public static String tojs(String k,Object body){
		if(body==null){
			return null;
		}
		// A backslash is doubled first. In the regex replacements, four backslashes give one literal
		// backslash. So ' becomes \' and a line feed becomes backslash-n, for use inside a JS string
		// literal.
		return body.toString().replace("\\", "\\\\").replaceAll("'", "\\\\\'").replaceAll("\"", "\\\\\"")
			.replaceAll("\n", "\\\\n")
			.replaceAll("\r", "\\\\r");
	}
	
	/**
        * 如果是选择页，则显示<<<,其它空
        * @param k
        * @param value
        */
 public static String selectlt(String k,Object value){
 	// Any other value, an UnDefined marker included, gives three escaped less-than signs.
 	if(value==null || "".equals(value)){
 	    return null;
 	}
 	return "&lt;&lt;&lt;";
 }


 /**
  * The value must be a Double or the cast throws ClassCastException. Dividing by 1 at scale 3
  * rounds half up: 2.0 gives 2.000, 1.2345 gives 1.235.
  */
 public static String volume(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 3, BigDecimal.ROUND_HALF_UP).toString();  
  }
     
 public static String weight(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 3, BigDecimal.ROUND_HALF_UP).toString();  
  }
     
 /**
  * Two places, rounded half up on the double's shortest decimal form from valueOf, so 3.005 gives
  * 3.01.
  */
 public static String currency(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP).toString();  
  }
 
     
 public static String number1(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 1, BigDecimal.ROUND_HALF_UP).toString();  
  }
 
 public static String number2(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP).toString();  
  }
 
 
 public static String number3(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     BigDecimal bd = BigDecimal.valueOf((Double )value);  
     return bd.divide(new BigDecimal(1), 3, BigDecimal.ROUND_HALF_UP).toString();  
  }
 
 
 /**
  * Accepts any Number; the fraction is dropped before adding, so 2.9 gives 3.
  */
 public static String add1(String k,Object value){
     if(value == null || value instanceof UnDefined){
         return "";
     }
     Number num = (Number )value;
     return String.valueOf(num.longValue()+1);
  }


 /**
  * Formats through yyyymmdd, inherited from the superclass, with the key passed on.
  */
 public static String date(String k,Object date){
     return yyyymmdd(k, date); 
 }

    /**
     * Only the string Y or Boolean true gives checked with a leading space for appending inside a
     * tag; other strings give null, and other types throw ClassCastException.
     */
    public static String checked(String k,Object b){
      if(b==null || b instanceof UnDefined){
	return null;
      }
      if(b instanceof String){
          if("Y".equals(b)){
              return " checked";
          }
          return null;
      }
      Boolean bo = (Boolean) b;
      if(bo==false){
              return null;
      }
      return " checked";
    }
    
    /**
     * Only an Integer equal to 0 matches; a Long 0 or the string 0 gives the empty string.
     */
    public static String check1st(String k,Object b){
      if(b==null || b instanceof UnDefined){
          return null;
      }
      if(new Integer(0).equals(b)){
              return " checked";
      }
      return "";
    }
    public static String display1st(String k,Object b){
      if(b==null || b instanceof UnDefined){
          return null;
      }
      if(new Integer(0).equals(b)){
              return "";
      }
      return "display:none";
    }
    
    /**
     * Boolean true adds an onChange handler attribute; false, null or UnDefined give null, and
     * non-Boolean values throw ClassCastException.
     */
    public static String selectreadonly(String k,Object b){
      if(b==null || b instanceof UnDefined){
	return null;
      }
      Boolean bo = (Boolean) b;
      if(bo==false){
	return null;
      }
      return " onChange='input_selectReadonly(this);'";
    }

   /**
    * b=true,显示，否则不显示
    */
    public static String block(String k,Object b){
      if(b==null || b instanceof UnDefined){
	return "none";
      }
      Boolean bo = (Boolean) b;
      if(bo==false){
	return "none";
      }
      return "block";
    }

    /**
     * 把obj转换成boolean
     * @param obj
     * @return
     */
    private static boolean obj2bool(Object obj){
        // Null, the empty string, N and UnDefined are false, a Boolean stands for itself, and any
        // other object, even the string false, is true.
        if(obj==null || "".equals(obj) || "N".equals(obj) || obj instanceof UnDefined){
            return false;
        }
        if(!(obj instanceof Boolean)){
            return true;
        }
        return (Boolean) obj;
    }
    /**
     * Y or true hide the element; N, null or false give the empty string.
     */
    public static String none(String k,Object b){
      if(obj2bool(b)){
	  return "none";
      }
      return "";
    }
    
    public static String noneFalse(String k,Object b){
      if(obj2bool(b)){
	  return "";
      }
      return "none";
    }
    /**
     * b=false,disabled
     * @param k
     * @param b
     * @return
     */
    public static String disabledFalse(String k,Object b){
      // Unlike obj2bool, null disables here, while UnDefined and any non-Boolean value give null.
      if(b instanceof UnDefined){
	return null;
      }
      if(b==null){
        return "disabled";
      }
      if(!(b instanceof Boolean)){
        return null;
      }
      Boolean bo = (Boolean) b;
      if(bo.booleanValue()==false){
		return "disabled";
      }
      return null;
    }
 
    public static String disabledfalse(String k,Object b){
    return disabledFalse(k, b);
  }
    /**
     * b=true,disabled
     * @param k
     * @param b
     * @return
     */
    
    public static String disabledtrue(String k,Object b){
      // Any non-Boolean value, even N or UnDefined, disables; only null and false don't.
      if(b==null){
	return null;
      }
      if(!(b instanceof Boolean)){
        return "disabled";
      }
      Boolean bo = (Boolean) b;
      if(bo.booleanValue()==true){
		return "disabled";
      }
      return null;
    }
  

   /**
     * obj2bool(b)=true,disabled
     * @param k
     * @param b
     * @return
     */
    
    public static String disabled(String k,Object b){
      if(obj2bool(b)){
	  return "disabled";
      }
      return "";
    }
  /**
     * b=false,disabled
     * @param k
     * @param b
     * @return
     */
    public static String linkdisabledFalse(String k,Object b){
      // Same rules as disabledFalse, but the result is class and onClick attributes that keep the
      // link from being followed.
      if(b instanceof UnDefined){
	return null;
      }
      String disabled="class='linkdisabled' onClick='return false;'";
      if(b==null){
	return disabled;
      }
      if(!(b instanceof Boolean)){
	return null;
      }
      Boolean bo = (Boolean) b;
      if(bo==false){
	return disabled;
      }
      return null;
    }
    
    public static String linkdisabledfalse(String k,Object b){
    return linkdisabledFalse(k, b);
  }
 
    /**
     * Null, UnDefined and false give null; true and any non-Boolean value give readonly with a
     * leading space.
     */
    public static String readonly(String k,Object b){
      if(b instanceof UnDefined){
		return null;
      }
      if(b==null){
		return null;
      }
     
      if(!(b instanceof Boolean)){
			return " readonly";
      }
      Boolean bo = (Boolean) b;
      if(bo==false){
		return null;
      }
      return " readonly";
    }
    
}
