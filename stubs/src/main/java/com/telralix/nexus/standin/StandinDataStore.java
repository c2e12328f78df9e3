/*
 * Stand-in host: the config data store, H2 in standin.dataDir through MyBatis. It runs the
 * datastore migration steps at boot, creates the schemas of the DAO mappers, hands their mappers
 * to the stores and runs @Transactional methods in one session.
 */
package com.telralix.nexus.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.inject.Singleton;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;

import static com.google.common.base.Preconditions.checkState;

@Singleton
public class StandinDataStore
    extends ComponentSupport
    implements DataSessionSupplier, MethodInterceptor
{
  private final ThreadLocal<SqlSession> current = new ThreadLocal<>();

  private PooledDataSource dataSource;

  private SqlSessionFactory sessions;

  /**
   * Opens the database and registers the DAO mappers; their XML lies beside each DAO interface.
   */
  @SafeVarargs
  public final void start(final Class<? extends DataAccess>... daos) {
    String url = "jdbc:h2:file:" + Settings.dataDir() + "/config;DB_CLOSE_ON_EXIT=FALSE";
    dataSource = new PooledDataSource("org.h2.Driver", url, "sa", "");
    Configuration configuration = new Configuration(
        new Environment("config", new JdbcTransactionFactory(), dataSource));
    configuration.getTypeHandlerRegistry().register(PrincipalCollection.class, new PrincipalsTypeHandler());
    configuration.getTypeHandlerRegistry().register(char[].class, new CharArrayTypeHandler());
    for (Class<? extends DataAccess> dao : daos) {
      configuration.addMapper(dao);
    }
    sessions = new SqlSessionFactoryBuilder().build(configuration);
    log.info("Config data store: {}", url);
  }

  public javax.sql.DataSource getDataSource() {
    return dataSource;
  }

  /**
   * Creates the schema of each DAO, where absent.
   */
  @SafeVarargs
  public final void createSchemas(final Class<? extends DataAccess>... daos) {
    for (Class<? extends DataAccess> dao : daos) {
      access(dao).createSchema();
    }
  }

  public void stop() {
    if (dataSource != null) {
      dataSource.forceCloseAll();
      dataSource = null;
    }
  }

  /**
   * A mapper that works in the current transaction, or else in a session of its own for each call.
   * A unique-key violation becomes {@link DuplicateKeyException}; an {@link Iterable} result is
   * read as a list.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends DataAccess> T access(final Class<T> type) {
    checkState(sessions != null, "Data store is not started");
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      SqlSession session = current.get();
      if (session != null) {
        return call(session, type, method, args);
      }
      try (SqlSession own = sessions.openSession(true)) {
        return call(own, type, method, args);
      }
    });
  }

  private static Object call(final SqlSession session, final Class<?> type, final Method method, final Object[] args)
      throws Throwable
  {
    try {
      if (method.getReturnType() == Iterable.class) {
        return session.selectList(type.getName() + "." + method.getName(), args == null ? null : args[0]);
      }
      return method.invoke(session.getMapper(type), args);
    }
    catch (InvocationTargetException e) {
      throw translate(e.getCause());
    }
    catch (RuntimeException e) {
      throw translate(e);
    }
  }

  private static Throwable translate(final Throwable failure) {
    for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
      if (cause instanceof SQLIntegrityConstraintViolationException) {
        return new DuplicateKeyException(failure);
      }
    }
    return failure;
  }

  /**
   * Runs a @Transactional method in one session, committed when it returns and rolled back when it
   * throws; a nested call joins the session.
   */
  @Override
  public Object invoke(final MethodInvocation invocation) throws Throwable {
    if (current.get() != null) {
      return invocation.proceed();
    }
    try (SqlSession session = sessions.openSession(false)) {
      current.set(session);
      try {
        Object result = invocation.proceed();
        session.commit(true);
        return result;
      }
      catch (Throwable e) {
        session.rollback(true);
        throw e;
      }
      finally {
        current.remove();
      }
    }
  }
}
