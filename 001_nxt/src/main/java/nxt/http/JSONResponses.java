/*
 * Builds error replies of the form {"errorCode":1,"errorDescription":message}.
 * ERROR_INCORRECT_REQUEST is one shared, mutable object, so any change to it shows in every later
 * reply.
 */
package nxt.http;

import org.json.JSONObject;

public final class JSONResponses {

  public static final JSONObject ERROR_INCORRECT_REQUEST = error("Incorrect request");

  public static JSONObject error(String message) {
    JSONObject response = new JSONObject();
    response.put("errorCode", 1);
    response.put("errorDescription", message);
    return response;
  }

  private JSONResponses() {} // never

}
