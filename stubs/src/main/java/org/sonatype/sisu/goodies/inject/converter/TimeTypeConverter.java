/*
 * Stand-in for the host's API (the repository manager cannot be had here): converts settings such as "30s", "5m", "2h" or "7d" to a Duration.
 */
package org.sonatype.sisu.goodies.inject.converter;

import java.time.Duration;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeConverter;

public class TimeTypeConverter
    extends AbstractModule
    implements TypeConverter
{
  @Override
  protected void configure() {
    convertToTypes(Matchers.only(TypeLiteral.get(Duration.class)), this);
  }

  @Override
  public Object convert(final String value, final TypeLiteral<?> toType) {
    String text = value.trim().toLowerCase();
    long amount = Long.parseLong(text.substring(0, text.length() - 1));
    switch (text.charAt(text.length() - 1)) {
      case 's':
        return Duration.ofSeconds(amount);
      case 'm':
        return Duration.ofMinutes(amount);
      case 'h':
        return Duration.ofHours(amount);
      case 'd':
        return Duration.ofDays(amount);
      default:
        throw new IllegalArgumentException("Unknown time unit: " + value);
    }
  }
}
