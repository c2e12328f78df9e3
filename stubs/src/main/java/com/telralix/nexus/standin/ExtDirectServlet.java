/*
 * Stand-in host: the ExtDirect endpoint. It calls the @DirectMethod of a @DirectAction component
 * named by each request, once the subject holds the permissions the method requires, and answers
 * {success, data} or {success: false, message}.
 */
package com.telralix.nexus.standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.aop.PermissionAnnotationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtDirectServlet
    extends HttpServlet
{
  private static final Logger log = LoggerFactory.getLogger(ExtDirectServlet.class);

  private final ObjectMapper mapper = new ObjectMapper();

  private final Map<String, Object> actions = new HashMap<>();

  public ExtDirectServlet(final List<Object> components) {
    for (Object component : components) {
      Class<?> type = component.getClass();
      while (!type.isAnnotationPresent(DirectAction.class)) {
        type = type.getSuperclass();
      }
      Arrays.stream(type.getAnnotation(DirectAction.class).action()).forEach(name -> actions.put(name, component));
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    JsonNode body = mapper.readTree(request.getInputStream());
    List<Object> answers = new ArrayList<>();
    for (JsonNode call : body.isArray() ? body : List.of(body)) {
      answers.add(call(call));
    }
    response.setContentType("application/json");
    mapper.writeValue(response.getOutputStream(), body.isArray() ? answers : answers.get(0));
  }

  private Map<String, Object> call(final JsonNode call) {
    String action = call.path("action").asText();
    String name = call.path("method").asText();
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("tid", call.path("tid").asInt());
    answer.put("action", action);
    answer.put("method", name);
    answer.put("type", "rpc");
    Map<String, Object> result = new LinkedHashMap<>();
    try {
      Object component = actions.get(action);
      Method method = component == null ? null : Arrays.stream(component.getClass().getMethods())
          .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(DirectMethod.class))
          .findFirst().orElse(null);
      if (method == null) {
        throw new IllegalArgumentException("No such method: " + action + "." + name);
      }
      if (AuthorizationFeature.isGuarded(method) && !SecurityUtils.getSubject().isAuthenticated()) {
        throw new SecurityException("Authentication required");
      }
      if (method.isAnnotationPresent(RequiresPermissions.class)) {
        new PermissionAnnotationHandler().assertAuthorized(method.getAnnotation(RequiresPermissions.class));
      }
      JsonNode data = call.path("data");
      Object[] args = new Object[method.getParameterCount()];
      for (int i = 0; i < args.length; i++) {
        args[i] = mapper.convertValue(data.get(i), method.getParameterTypes()[i]);
      }
      result.put("success", true);
      result.put("data", method.invoke(component, args));
    }
    catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      log.debug("ExtDirect call {}.{} failed", action, name, cause);
      result.put("success", false);
      result.put("message", cause.getClass().getSimpleName() + ": " + cause.getMessage());
    }
    answer.put("result", result);
    return answer;
  }
}
