/*
 * Stand-in host: stores principal collections as Java-serialized bytes, written from a fresh copy
 * so that equal collections give equal bytes.
 */
package com.telralix.nexus.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

public class PrincipalsTypeHandler
    extends BaseTypeHandler<PrincipalCollection>
{
  @Override
  public void setNonNullParameter(final PreparedStatement ps, final int i, final PrincipalCollection parameter,
                                  final JdbcType jdbcType) throws SQLException
  {
    ps.setBytes(i, serialize(parameter));
  }

  @Override
  public PrincipalCollection getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return deserialize(rs.getBytes(columnName));
  }

  @Override
  public PrincipalCollection getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return deserialize(rs.getBytes(columnIndex));
  }

  @Override
  public PrincipalCollection getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return deserialize(cs.getBytes(columnIndex));
  }

  public static byte[] serialize(final PrincipalCollection principals) {
    SimplePrincipalCollection copy = new SimplePrincipalCollection();
    principals.getRealmNames().forEach(realm -> copy.addAll(principals.fromRealm(realm), realm));
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(copy);
      out.flush();
      return bytes.toByteArray();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static PrincipalCollection deserialize(final byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return (PrincipalCollection) in.readObject();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
