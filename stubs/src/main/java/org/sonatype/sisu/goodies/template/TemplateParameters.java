/*
 * Stand-in for the host's API (the repository manager cannot be had here): parameters handed to a template, and the rendering of a Velocity template that lies beside its owner class.
 */
package org.sonatype.sisu.goodies.template;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import static com.google.common.base.Preconditions.checkArgument;

public class TemplateParameters
{
  private static final VelocityEngine engine = new VelocityEngine();

  static {
    engine.init();
  }

  private final Map<String, Object> parameters = new HashMap<>();

  public TemplateParameters set(final String name, final Object value) {
    parameters.put(name, value);
    return this;
  }

  public Map<String, Object> get() {
    return parameters;
  }

  public static String render(final Class<?> owner, final String template, final Map<String, Object> parameters) {
    try (InputStream in = owner.getResourceAsStream(template)) {
      checkArgument(in != null, "Missing template: %s", template);
      StringWriter out = new StringWriter();
      engine.evaluate(new VelocityContext(new HashMap<>(parameters)), out, template,
          new InputStreamReader(in, StandardCharsets.UTF_8));
      return out.toString();
    }
    catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
