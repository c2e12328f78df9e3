/*
 * Stand-in host: the roles of users, and the privileges that the host and the plug-in's static
 * security resource give those roles. Shiro authorizes every subject with them.
 */
package com.telralix.nexus.standin;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Authorizes by the user id, the primary principal, whichever realm logged the user in: a login
 * with a user token carries the principals of the token's owner. Authenticates nobody.
 */
public class StandinRoles
    extends AuthorizingRealm
{
  private final Map<String, Set<String>> rolesOfUsers = new ConcurrentHashMap<>();

  private final Map<String, Set<String>> permissionsOfRoles = new ConcurrentHashMap<>();

  /**
   * @param entries "user=role+role"
   */
  public StandinRoles(final List<String> entries) {
    setName("NexusAuthorizingRealm");
    permissionsOfRoles.put("admin", Set.of("nexus:*"));
    for (String entry : entries) {
      String[] parts = entry.split("=", 2);
      rolesOfUsers.put(parts[0], Set.of(parts.length > 1 ? parts[1].split("\\+") : new String[0]));
    }
  }

  /**
   * Takes the privileges and roles of a static security resource; a role holds the permissions of
   * its privileges. Says how many of each it took.
   */
  public String load(final URL resource) throws Exception {
    try (InputStream in = resource.openStream()) {
      Element security = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      Set<String> privileges = new HashSet<>(texts((Element) security.getElementsByTagName("privileges").item(0)));
      NodeList roles = security.getElementsByTagName("role");
      for (int i = 0; i < roles.getLength(); i++) {
        Element role = (Element) roles.item(i);
        Set<String> permissions = new HashSet<>(texts(role));
        permissions.retainAll(privileges);
        permissionsOfRoles.put(role.getAttribute("id"), permissions);
      }
      return privileges.size() + " privileges, " + roles.getLength() + " roles";
    }
  }

  private static List<String> texts(final Element parent) {
    NodeList privileges = parent.getElementsByTagName("privilege");
    String[] texts = new String[privileges.getLength()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = privileges.item(i).getTextContent().trim();
    }
    return List.of(texts);
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
    Set<String> roles = rolesOfUsers.getOrDefault(String.valueOf(principals.getPrimaryPrincipal()), Set.of());
    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roles);
    Set<String> permissions = new HashSet<>();
    roles.forEach(role -> permissions.addAll(permissionsOfRoles.getOrDefault(role, Set.of())));
    info.setStringPermissions(permissions);
    return info;
  }

  @Override
  public boolean supports(final AuthenticationToken token) {
    return false;
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    return null;
  }
}
