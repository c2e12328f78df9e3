/*
 * Stand-in host: answers 401, with the challenge for HTTP Basic, to an anonymous call of a resource
 * method marked @RequiresAuthentication or @RequiresPermissions. The permissions are checked by
 * Shiro's JAX-RS feature, which answers 403.
 */
package com.telralix.nexus.standin;

import java.lang.reflect.Method;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;

public class AuthorizationFeature
    implements DynamicFeature
{
  @Override
  public void configure(final ResourceInfo resourceInfo, final FeatureContext context) {
    if (isGuarded(resourceInfo.getResourceMethod())) {
      context.register(new Guard());
    }
  }

  public static boolean isGuarded(final Method method) {
    return method.isAnnotationPresent(RequiresAuthentication.class)
        || method.isAnnotationPresent(RequiresPermissions.class);
  }

  @Priority(Priorities.AUTHENTICATION)
  private static class Guard
      implements ContainerRequestFilter
  {
    @Override
    public void filter(final javax.ws.rs.container.ContainerRequestContext request) {
      if (!SecurityUtils.getSubject().isAuthenticated()) {
        request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
            .header("WWW-Authenticate", "Basic realm=\"standin\"").build());
      }
    }
  }
}
