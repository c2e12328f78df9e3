/*
 * Stand-in host: stores char arrays (pass-codes) as strings.
 */
package com.telralix.nexus.standin;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class CharArrayTypeHandler
    extends BaseTypeHandler<char[]>
{
  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final char[] parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setString(i, new String(parameter));
  }

  @Override
  public char[] getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return toChars(rs.getString(columnName));
  }

  @Override
  public char[] getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return toChars(rs.getString(columnIndex));
  }

  @Override
  public char[] getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return toChars(cs.getString(columnIndex));
  }

  private static char[] toChars(final String value) {
    return value == null ? null : value.toCharArray();
  }
}
