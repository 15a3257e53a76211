/*
 * Stand-in for Oracle's JDBC thin driver and database server, for tests and runs here only: it
 * takes jdbc:oracle:thin:@HOST:PORT:NAME and hands the connection on to PostgreSQL's driver as
 * jdbc:postgresql://HOST:PORT/NAME.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDriver extends org.postgresql.Driver {
   private static final String PREFIX = "jdbc:oracle:thin:@";

   static {
      try {
         DriverManager.registerDriver(new OracleDriver());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public boolean acceptsURL(String url) {
      // Only thin URLs; Oracle's driver also takes jdbc:oracle:oci URLs.
      return url != null && url.startsWith(PREFIX);
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url))
         return null;
      String hostPortName = url.substring(PREFIX.length());
      int i = hostPortName.lastIndexOf(':');
      return super.connect("jdbc:postgresql://" + hostPortName.substring(0, i) + "/"
            + hostPortName.substring(i + 1), info);
   }
}
