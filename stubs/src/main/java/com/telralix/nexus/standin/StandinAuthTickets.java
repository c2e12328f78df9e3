/*
 * Stand-in host: one-time authentication tickets, issued by the authenticate resource.
 */
package com.telralix.nexus.standin;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.wonderland.AuthTicketService;

/**
 * A ticket is redeemed once, by the user it was issued for.
 */
@Singleton
public class StandinAuthTickets
    implements AuthTicketService, org.sonatype.nexus.common.wonderland.AuthTicketService
{
  private final SecureRandom random = new SecureRandom();

  private final Map<String, String> tickets = new ConcurrentHashMap<>();

  @Override
  public String createTicket(final String user) {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    // Tickets here never expire until redeemed, unlike the host's, which lapse after a short time.
    tickets.put(ticket, user);
    return ticket;
  }

  @Override
  public boolean redeemTicket(final String ticket) {
    String user = tickets.remove(ticket);
    Subject subject = SecurityUtils.getSubject();
    return user != null && subject.getPrincipal() != null && user.equals(subject.getPrincipal().toString());
  }
}
