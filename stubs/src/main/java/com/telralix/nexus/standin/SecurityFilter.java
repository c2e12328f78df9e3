/*
 * Stand-in host: binds a Shiro subject to each request, logged in by HTTP Basic authentication.
 */
package com.telralix.nexus.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.SubjectThreadState;
import org.apache.shiro.util.ThreadState;

/**
 * A request without credentials runs as an anonymous subject; wrong credentials get 401.
 */
public class SecurityFilter
    implements Filter
{
  private static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<>();

  private final SecurityManager securityManager;

  public SecurityFilter(final SecurityManager securityManager) {
    this.securityManager = securityManager;
  }

  /**
   * The request this thread serves.
   */
  public static HttpServletRequest currentRequest() {
    return current.get();
  }

  @Override
  public void init(final FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
      throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) req;
    current.set(request);
    try {
      // A new subject is built for each request and no session is read or kept, so every request
      // must send its own credentials, unlike Nexus, which also keeps a browser login in a
      // session.
      Subject subject = new Subject.Builder(securityManager).buildSubject();
      String authorization = request.getHeader("Authorization");
      if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
            StandardCharsets.UTF_8);
        int i = credentials.indexOf(':');
        try {
          subject.login(new UsernamePasswordToken(credentials.substring(0, Math.max(i, 0)), credentials.substring(i + 1)));
        }
        catch (AuthenticationException e) {
          HttpServletResponse response = (HttpServletResponse) res;
          response.setHeader("WWW-Authenticate", "Basic realm=\"standin\"");
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          return;
        }
      }
      ThreadState state = new SubjectThreadState(subject);
      state.bind();
      try {
        chain.doFilter(req, res);
      }
      finally {
        state.clear();
      }
    }
    finally {
      current.remove();
    }
  }

  @Override
  public void destroy() {
  }
}
