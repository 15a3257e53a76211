/*
 * Stand-in for Microsoft's SQL Server JDBC driver and database server, for tests and runs here
 * only: it takes jdbc:microsoft:sqlserver://HOST:PORT;PROPERTIES and hands the connection on to
 * PostgreSQL's driver as jdbc:postgresql://HOST:PORT/, the login's default database.
 */
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SQLServerDriver extends org.postgresql.Driver {
   private static final String PREFIX = "jdbc:microsoft:sqlserver://";

   static {
      try {
         DriverManager.registerDriver(new SQLServerDriver());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public boolean acceptsURL(String url) {
      return url != null && url.startsWith(PREFIX);
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url))
         return null;
      // Drops ';' properties, which the real driver applies, e.g. DatabaseName.
      String hostPort = url.substring(PREFIX.length()).split(";")[0];
      return super.connect("jdbc:postgresql://" + hostPort + "/", info);
   }
}
