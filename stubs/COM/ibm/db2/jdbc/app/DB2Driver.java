/*
 * Stand-in for IBM's DB2 app driver and database server, for tests and runs here only: it takes
 * jdbc:db2:NAME, a local database, and hands the connection on to PostgreSQL's driver as
 * jdbc:postgresql:NAME, PostgreSQL on this machine.
 */
package COM.ibm.db2.jdbc.app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DB2Driver extends org.postgresql.Driver {
   private static final String PREFIX = "jdbc:db2:";

   static {
      try {
         DriverManager.registerDriver(new DB2Driver());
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
      return super.connect("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
   }
}
