/*
 * Stand-in for the host's API (the repository manager cannot be had here): conversions between Date and OffsetDateTime.
 */
package org.sonatype.nexus.common.time;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import javax.annotation.Nullable;

public final class DateHelper
{
  private DateHelper() {
  }

  @Nullable
  public static Date toDate(@Nullable final OffsetDateTime dateTime) {
    return dateTime == null ? null : Date.from(dateTime.toInstant());
  }

  @Nullable
  public static OffsetDateTime toOffsetDateTime(@Nullable final Date date) {
    return date == null ? null : OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
  }
}
