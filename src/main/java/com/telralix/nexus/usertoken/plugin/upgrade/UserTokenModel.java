package com.telralix.nexus.usertoken.plugin.upgrade;

/**
 * Nexus Repository User Token plugin specific database constants.
 */
public interface UserTokenModel
{
  String NAME = "usertoken";
}
