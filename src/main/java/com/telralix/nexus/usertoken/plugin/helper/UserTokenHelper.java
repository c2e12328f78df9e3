package com.telralix.nexus.usertoken.plugin.helper;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;

import java.util.concurrent.TimeUnit;

/**
 * Expiration arithmetic for user-token records.
 */
public class UserTokenHelper
{
  private UserTokenHelper() {
  }

  /**
   * True when the record was created more than the given days ago.
   */
  public static boolean isTokenExpired(final UserTokenRecord record, final int days) {
    return System.currentTimeMillis() > getExpirationTimeStamp(record, days);
  }

  /**
   * The record's creation time plus the given days, in epoch milliseconds.
   */
  public static long getExpirationTimeStamp(final UserTokenRecord record, final int days) {
    return record.getCreated().getTime() + TimeUnit.DAYS.toMillis(days);
  }
}
