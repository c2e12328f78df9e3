/*
 * Stand-in for the host's API (the repository manager cannot be had here): a web error with a plain-text message.
 */
package org.sonatype.sisu.siesta.common.error;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebApplicationMessageException
    extends WebApplicationException
{
  public WebApplicationMessageException(final Response.Status status, final String message) {
    super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
  }
}
