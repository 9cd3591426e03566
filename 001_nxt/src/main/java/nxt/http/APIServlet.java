/*
 * Routes servlet requests by the "req" or "requestType" parameter to singleton handlers held in
 * two fixed maps. GET looks up a UI handler that renders its own HTML through a fresh VarContext.
 * POST looks up an API handler and writes the JSON it returns as plain text. Each method first
 * checks the caller's host against its allow-list from API. writepage and writejs render templates
 * under html/pages/ for the handlers and for the warning pages.
 */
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

public final class APIServlet extends HttpServlet {

  /**
   * doPost serializes the returned object; any exception thrown here is caught there and reported
   * as errorCode 1 with the exception message.
   */
  interface APIRequestHandler {
    JSONObject processRequest(HttpServletRequest request,
        HttpServletResponse resp)
        throws ServletException, IOException;

  }

  /**
   * Writes the response itself; doGet supplies a new VarContext that already carries a Formatter
   * for the request.
   */
  interface UIRequestHandler {
    public void processRequest(HttpServletRequest request,
        HttpServletResponse resp, VarContext varroot) throws ServletException,
        IOException;

  }

  /**
   * Keyed by the request-type string; several singletons, such as PageLogin, also appear in the UI
   * map, so one name can dispatch differently for POST and for GET.
   */
  static final Map<String, APIRequestHandler> apiRequestHandlers;

  static final Map<String, UIRequestHandler> uiRequestHandlers;

  static {
    Map<String, APIRequestHandler> apiMap = new HashMap<>();
    apiMap.put("login", PageLogin.instance);
    apiMap.put("follow", DoFollow.instance);
    apiMap.put("cancel", DoCancel.instance);
    apiMap.put("tweet", DoTweet.instance);
    apiMap.put("reply", DoReply.instance);
    apiMap.put("linkcmts", PageLinkCmts.instance);
    apiMap.put("linkfwd", PageLinkFwd.instance);
    apiMap.put("support", DoSupport.instance);
    apiMap.put("publish", PagePublish.instance);
    apiMap.put("fwd", DoFwd.instance);
    apiMap.put("settings", PageSettings.instance);
    apiMap.put("tip", PageTip.instance);
    apiMap.put("sendmsg", PageSendmsg.instance);
    apiMap.put("passphrase", PagePassphrase.instance);
    apiMap.put("getPrunableMessage", PageData.instance);

    // Wrapped unmodifiable once in the static block, so requests only ever read a fixed table.
    apiRequestHandlers = Collections.unmodifiableMap(apiMap);
    Map<String, UIRequestHandler> uiMap = new HashMap<>();
    uiMap.put("login", PageLogin.instance);
    uiMap.put("logout", PageLogout.instance);
    uiMap.put("index", PageIndex.instance);
    uiMap.put("find", PageFind.instance);
    uiMap.put("replys", PageReplys.instance);
    uiMap.put("linkcmts", PageLinkCmts.instance);
    uiMap.put("linkfwd", PageLinkFwd.instance);
    uiMap.put("person", PagePerson.instance);
    uiMap.put("publish", PagePublish.instance);
    uiMap.put("fwd", PageFwd.instance);
    uiMap.put("mine", PageMine.instance);
    uiMap.put("settings", PageSettings.instance);
    uiMap.put("search", PageSearch.instance);
    uiMap.put("follows", PageFollows.instance);
    uiMap.put("fans", PageFans.instance);
    uiMap.put("tip", PageTip.instance);
    uiMap.put("sendmsg", PageSendmsg.instance);
    uiMap.put("inbox", PageInbox.instance);
    uiMap.put("outbox", PageOutbox.instance);
    uiMap.put("passphrase", PagePassphrase.instance);
    uiMap.put("getPrunableMessage", PageData.instance);
    uiMap.put("tools", PageTools.instance);
    uiRequestHandlers = Collections.unmodifiableMap(uiMap);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // A null allowedHosts means no restriction; otherwise the remote host string must match an
    // entry exactly.
    if (API.allowedHosts != null
        && !API.allowedHosts.contains(req.getRemoteHost())) {
      VarContext vc = new VarContext();
      vc.setVar("warn", UtilPage.getLangMsg(req, "no.permission"));
      writepage(resp, "warn.html", vc);
      return;
    }
    // "req" takes precedence; "requestType" is read only when "req" is absent.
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

    VarContext root = new VarContext();
    // Handlers get a fresh root context on every request, so no template variables carry over
    // between requests.
    root.setFormatter(new Formatter(req));

    uiRequestHandler.processRequest(req, resp, root);

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // These three headers stop clients and proxies from caching API results; Expires 0 is a date
    // in the past.
    resp.setHeader("Cache-Control",
        "no-cache, no-store, must-revalidate, private");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);
    JSONObject response = new JSONObject();
    // Every return inside this block still runs the finally clause, so even early errors are
    // written as JSON; for example, an unknown type writes ERROR_INCORRECT_REQUEST.
    try {
      long startTime = System.currentTimeMillis();
      String requestType = req.getParameter("req");
      if (requestType == null)
        requestType = req.getParameter("requestType");
      // login and prunable message requests skip the host check
      if (!"login".equals(requestType) && !"getPrunableMessage".equals(requestType)
          && API.postAllowedHosts != null
          && !API.postAllowedHosts.contains(req.getRemoteHost())) {
        Logger.logWarn("No permission: " + requestType + " "
            + req.getRemoteHost());
        response = JSONResponses.error(UtilPage.getLangMsg(req,
            "no.permission"));
        return;
      }
      if (requestType == null) {
        Logger.logDebug("Error processing API request: no req");

        response = JSONResponses.ERROR_INCORRECT_REQUEST;
        // Returning here skips the processTime step, so error responses carry no timing.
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
        // If the handler throws, this assignment never completes, so response is still the empty
        // object created above and receives the error fields.
        response = apiRequestHandler.processRequest(req, resp);
      } catch (Exception e) {
        Logger.logDebug("Error processing API request", e);

        response.put("errorCode", 1);
        response.put("errorDescription", e.getMessage());
      }

      // The null check covers a handler that returns null instead of a JSON object.
      if (response != null)
        response.put("processTime", System.currentTimeMillis() - startTime);
    } finally {
      resp.setContentType("text/plain; charset=UTF-8");

      // try-with-resources closes the writer once the JSON text is written.
      try (Writer writer = resp.getWriter()) {
        writer.write(response.toString());
        writer.flush();
      }
    }

  }

  /**
   * Renders a template from html/pages/ as UTF-8 HTML with varroot as its variables; any failure,
   * including a missing file, comes back as a ServletException.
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
   * Same rendering as writepage but served with a JavaScript content type.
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
   * Each call reads the file again, resolves includes through IncluderComment, and parses the
   * result; nothing is cached between calls.
   */
  private static IETemplate getTemplate(String file, String encoding)
      throws Exception {
    IncluderComment inc = new IncluderComment(new FileSourceReader());
    String result = inc.read(file, encoding);

    return new TemplateParser().parse(result);
  }

}
