/*
 * Converts Date values to and from text for JAXB, using year-month-day, a literal T, time with
 * milliseconds and an RFC 822 zone offset such as +0000. Both directions throw
 * NullPointerException for null input.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Iso8601DateAdapter
    extends XmlAdapter<String, Date>
{
  private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is never used directly and
   * getFormat gives each call its own clone.
   */
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat(PATTERN);

  private static DateFormat getFormat() {
    return (DateFormat) FORMAT.clone();
  }

  @Override
  public Date unmarshal(final String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    try {
      return getFormat().parse(value);
    }
    catch (ParseException e) {
      // Text that does not fit the pattern becomes IllegalArgumentException carrying the rejected
      // input.
      throw new IllegalArgumentException(value);
    }
  }

  @Override
  public String marshal(final Date value) {
    if (value == null) {
      throw new NullPointerException();
    }

    return getFormat().format(value);
  }
}
