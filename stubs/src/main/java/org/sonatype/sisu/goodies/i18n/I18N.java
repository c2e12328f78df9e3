/*
 * Stand-in for the host's API (the repository manager cannot be had here): answers each bundle method with its default message, formatted with the arguments.
 */
package org.sonatype.sisu.goodies.i18n;

import java.lang.reflect.Proxy;

public final class I18N
{
  private I18N() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends MessageBundle> T create(final Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      MessageBundle.DefaultMessage message = method.getAnnotation(MessageBundle.DefaultMessage.class);
      if (message == null) {
        if (method.getDeclaringClass() == Object.class) {
          return method.invoke(type.getName(), args);
        }
        return type.getName() + "." + method.getName();
      }
      return args == null ? message.value() : String.format(message.value(), args);
    });
  }
}
