/*
 * Part of the application-server stand-in (see README, "Stand-ins"): the monitored application.
 */
package stubs.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a short text. Parameters: sleep (milliseconds the request lasts), session (any value:
 * the request gets a session).
 */
public class AppServlet extends HttpServlet {
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder answer = new StringBuilder("app ok\n");
    if (request.getParameter("session") != null) {
      answer.append("session ").append(request.getSession(true).getId()).append('\n');
    }
    String sleep = request.getParameter("sleep");
    if (sleep != null) {
      try {
        Thread.sleep(Long.parseLong(sleep));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    response.setContentType("text/plain");
    response.getWriter().print(answer);
  }
}
