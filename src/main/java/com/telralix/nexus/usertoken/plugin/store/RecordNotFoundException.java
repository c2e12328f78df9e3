package com.telralix.nexus.usertoken.plugin.store;

/**
 * Checked exception whose message puts a not-found phrase before the given code.
 */
public class RecordNotFoundException
    extends Exception
{
  public RecordNotFoundException(String nameCodeOrPassCode) {
    super("Record not found: " + nameCodeOrPassCode);
  }
}
