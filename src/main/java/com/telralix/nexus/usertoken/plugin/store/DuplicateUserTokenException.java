package com.telralix.nexus.usertoken.plugin.store;

/**
 * Checked exception whose message puts an already-exists phrase before the given detail.
 */
public class DuplicateUserTokenException
    extends Exception
{
  public DuplicateUserTokenException(String errorMessage) {
    super("UserToken already exists: " + errorMessage);
  }
}
