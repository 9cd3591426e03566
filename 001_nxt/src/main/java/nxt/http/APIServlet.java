package nxt.http;

import quasarel.IETemplate;
import quasarel.IncluderComment;
import quasarel.TemplateParser;
import quasarel.VarContext;
import quasarel.util.FileSourceReader;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nxt.util.Logger;

import org.json.JSONObject;

/**
 * GET renders HTML pages through uiRequestHandlers, and POST returns JSON through
 * apiRequestHandlers. Both are picked by the "req" parameter, falling back to "requestType".
 */
public final class APIServlet extends HttpServlet {

  interface APIRequestHandler {
    JSONObject processRequest(HttpServletRequest request,
        HttpServletResponse resp)
        throws ServletException, IOException;

  }

  interface UIRequestHandler {
    public void processRequest(HttpServletRequest request,
        HttpServletResponse resp, VarContext varroot) throws ServletException,
        IOException;

  }

  /**
   * Both maps are read-only after static init. A name may appear in both, such as login or tip.
   * API-only names like follow or tweet answer GET with "Incorrect request type!".
   */
  static final Map<String, APIRequestHandler> apiRequestHandlers;

  static final Map<String, UIRequestHandler> uiRequestHandlers;

  static {
    Map<String, APIRequestHandler> map = new HashMap<>();
    map.put("login", PageLogin.instance);
    map.put("follow", DoFollow.instance);
    map.put("cancel", DoCancel.instance);
    map.put("tweet", DoTweet.instance);
    map.put("reply", DoReply.instance);
    map.put("linkcmts", PageLinkCmts.instance);
    map.put("linkfwd", PageLinkFwd.instance);
    map.put("support", DoSupport.instance);
    map.put("publish", PagePublish.instance);
    map.put("fwd", DoFwd.instance);
    map.put("settings", PageSettings.instance);
    map.put("tip", PageTip.instance);
    map.put("sendmsg", PageSendmsg.instance);
    map.put("passphrase", PagePassphrase.instance);
    map.put("getPrunableMessage", PageData.instance);

    apiRequestHandlers = Collections.unmodifiableMap(map);
    Map<String, UIRequestHandler> nmap = new HashMap<>();
    nmap.put("login", PageLogin.instance);
    nmap.put("logout", PageLogout.instance);
    nmap.put("index", PageIndex.instance);
    nmap.put("find", PageFind.instance);
    nmap.put("replys", PageReplys.instance);
    nmap.put("linkcmts", PageLinkCmts.instance);
    nmap.put("linkfwd", PageLinkFwd.instance);
    nmap.put("person", PagePerson.instance);
    nmap.put("publish", PagePublish.instance);
    nmap.put("fwd", PageFwd.instance);
    nmap.put("mine", PageMine.instance);
    nmap.put("settings", PageSettings.instance);
    nmap.put("search", PageSearch.instance);
    nmap.put("follows", PageFollows.instance);
    nmap.put("fans", PageFans.instance);
    nmap.put("tip", PageTip.instance);
    nmap.put("sendmsg", PageSendmsg.instance);
    nmap.put("inbox", PageInbox.instance);
    nmap.put("outbox", PageOutbox.instance);
    nmap.put("passphrase", PagePassphrase.instance);
    nmap.put("getPrunableMessage", PageData.instance);
    nmap.put("tools", PageTools.instance);
    uiRequestHandlers = Collections.unmodifiableMap(nmap);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // A null allowedHosts means any host may GET. The check compares getRemoteHost(), which may be
    // a name rather than an address.
    if (API.allowedHosts != null
        && !API.allowedHosts.contains(req.getRemoteHost())) {
      VarContext vc = new VarContext();
      vc.setVar("warn", UtilPage.getLangMsg(req, "no.permission"));
      writepage(resp, "warn.html", vc);
      return;
    }
    // "req" wins when both parameters are present.
    String requestType = req.getParameter("req");
    if (requestType == null)
      requestType = req.getParameter("requestType");
    if (requestType == null) {
      VarContext vc = new VarContext();
      vc.setVar("warn", "Incorrect request!");
      writepage(resp, "warn.html", vc);
      return;
    }
    UIRequestHandler uiRequestHandler = uiRequestHandlers.get(requestType);

    if (uiRequestHandler == null) {
      VarContext vc = new VarContext();
      vc.setVar("warn", "Incorrect request type!");
      writepage(resp, "warn.html", vc);
      return;
    }

    // Each page request gets a fresh context whose formatter is bound to this request.
    VarContext root = new VarContext();
    root.setFormatter(new Formatter(req));

    uiRequestHandler.processRequest(req, resp, root);

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    resp.setHeader("Cache-Control",
        "no-cache, no-store, must-revalidate, private");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);
    JSONObject response = new JSONObject();
    // Every return below still reaches the finally block, which writes whatever response holds.
    // Assigning response before returning is how an error is sent.
    try {
      long startTime = System.currentTimeMillis();
      String requestType = req.getParameter("req");
      if (requestType == null)
        requestType = req.getParameter("requestType");
      // login and prunable message requests skip the host check
      if (!"login".equals(requestType) && !"getPrunableMessage".equals(requestType)
          && API.postAllowedHosts != null
          && !API.postAllowedHosts.contains(req.getRemoteHost())) {
        // This host check runs before the null check, so a disallowed host with no request type
        // gets the permission error.
        Logger.logWarn("No permission: " + requestType + " "
            + req.getRemoteHost());
        response = JSONResponses.error(UtilPage.getLangMsg(req,
            "no.permission"));
        return;
      }
      if (requestType == null) {
        Logger.logDebug("Error processing API request: no req");

        // Returns before processTime is added, so this shared response is not modified here.
        response = JSONResponses.ERROR_INCORRECT_REQUEST;
        return;
      }

      APIRequestHandler apiRequestHandler = apiRequestHandlers.get(requestType);
      if (apiRequestHandler == null) {
        Logger
            .logDebug("Error processing API request: no handler for " + requestType);

        response = JSONResponses.ERROR_INCORRECT_REQUEST;
        return;
      }
      try {
        response = apiRequestHandler.processRequest(req, resp);
      } catch (Exception e) {
        Logger.logDebug("Error processing API request", e);

        response.put("errorCode", 1);
        response.put("errorDescription", e.getMessage());
      }

      if (response != null)
        response.put("processTime", System.currentTimeMillis() - startTime);
    } finally {
      resp.setContentType("text/plain; charset=UTF-8");

      // The writer is closed after this single write.
      try (Writer writer = resp.getWriter()) {
        writer.write(response.toString());
        writer.flush();
      }
    }

  }

  /**
   * The template is read and parsed on every call. Any failure, including a missing file under
   * html/pages/, is rethrown as ServletException.
   */
  public static void writepage(HttpServletResponse resp, String path,
      VarContext varroot) throws ServletException {
    try {
      IETemplate template = getTemplate("html/pages/" + path, "UTF-8");
      resp.setContentType("text/html; charset=utf-8");
      resp.setDateHeader("Expires", 0);
      template.write(varroot, resp.getWriter());
      resp.getWriter().flush();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Same as writepage, except for the content type.
   */
  public static void writejs(HttpServletResponse resp, String path,
      VarContext varroot) throws ServletException {
    try {
      IETemplate template = getTemplate("html/pages/" + path, "UTF-8");
      resp.setContentType("application/javascript");
      resp.setDateHeader("Expires", 0);
      template.write(varroot, resp.getWriter());
      resp.getWriter().flush();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Reads the file through IncluderComment, then parses the combined text.
   */
  private static IETemplate getTemplate(String file, String encoding)
      throws Exception {
    IncluderComment inc = new IncluderComment(new FileSourceReader());
    String result = inc.read(file, encoding);

    return new TemplateParser().parse(result);
  }

}
