/*
 * Stand-in for the host's API (the repository manager cannot be had here): access to the current subject.
 */
package org.sonatype.nexus.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Named
@Singleton
public class SecurityHelper
{
  public Subject subject() {
    return SecurityUtils.getSubject();
  }
}
