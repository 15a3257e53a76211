/*
 * Opens a JDBC connection for an Oracle, DB2 or SQL Server database and runs the statements the
 * state loader needs. The loader first turns auto commit off, then calls selectCSStatus, which
 * locks the change set table and groups open change set codes by state. It then clears the
 * transition table with deleteRows and calls insertRow once per edge, ending with Commit or
 * rollBack and closeConnection. Failures in the main steps are rethrown as plain Exceptions whose
 * message starts with "ERROR:".
 */
package com.welretor.intsmacc.db.datamigration.stateconfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Creates a JDBC connection with the database server and runs the statements
 * needed to load the change set states.
 */

public class DBUtil {

   /**
    * Driver class names are loaded by name before DriverManager.getConnection so that the driver
    * is present for the URL used.
    */
   public static final String DB2_DRIVER = "COM.ibm.db2.jdbc.app.DB2Driver";
   public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
   public static final String SQLSERVER_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
   /**
    * Shared map from upper-cased state to a Vector of change set codes; each selectCSStatus call
    * replaces it and createStatusCode fills it.
    */
   private static HashMap mStat;
   public static Connection createDBConnection(String dbType, String user,
         String password, String host, int port, String dbName)
         throws Exception {
      Connection connection = null;
      // dbType is matched ignoring case, and any other value, including an empty one, throws. DB2
      // uses only dbName, so host and port are ignored there; SQL Server ignores dbName.
      if (dbType.equalsIgnoreCase("ORACLE"))
         connection = createThinDriverConnection(user, password, host, port,
               dbName);
      else if (dbType.equalsIgnoreCase("DB2"))
         connection = createDB2Connection(user, password, dbName);
      else if (dbType.equalsIgnoreCase("SQLSERVER"))
         connection = createSQLServerConnection(user, password, host, port);
      else {
         throw new Exception(
               "ERROR: Unsupported DBType. DBType should be either ORACLE, DB2 or SQLSERVER");
      }
      return connection;

   }

   public static void closeConnection(Connection connection) throws Exception {
      try {
         connection.close();
      } catch (SQLException e) {
         throw new Exception("ERROR: Closing DB connection failed");
      }
   }

   private static Connection createThinDriverConnection(String user,
         String password, String host, int port, String dbName)
         throws Exception {
      Connection connection = null;
      StringBuffer sb = new StringBuffer();
      // For host "dbhost", port 1521 and dbName "ORCL" this builds
      // jdbc:oracle:thin:@dbhost:1521:ORCL.
      sb.append("jdbc:oracle:thin:@");
      sb.append(host);
      sb.append(":");
      sb.append(String.valueOf(port));
      sb.append(":");
      sb.append(dbName);
      String url = sb.toString();
      try {
         // A missing driver class is ignored here and only shows up as the connection failure
         // reported below.
         Class.forName(ORACLE_DRIVER);
      } catch (ClassNotFoundException cnfE) {
      }
      try {
         connection = DriverManager.getConnection(url, user, password);

      } catch (SQLException e) {
         String err = "ERROR: Database connection failed: " + e.getMessage();
         throw new Exception(err);
      }
      return connection;

   }

   private static Connection createDB2Connection(String user, String password,
         String dbName) throws Exception {
      Connection connection = null;
      try {
         // Class loading, instantiation and connect errors all collapse into one message that
         // carries no cause.
         Class.forName(DB2_DRIVER).newInstance();
         connection = DriverManager.getConnection("jdbc:db2:" + dbName, user,
               password);
      } catch (Exception e) {
         throw new Exception("ERROR: Database Connection failed");
      }

      return connection;
   }

   private static Connection createSQLServerConnection(String user,
         String password, String host, int port) throws Exception {
      StringBuffer sb = new StringBuffer();
      sb.append("jdbc:microsoft:sqlserver://");
      sb.append(host);
      sb.append(":");
      sb.append(String.valueOf(port));
      /**
       * SelectMethod= cursor --> to safeguard against driver fetching all rows
       * into memory
       */
      sb.append(";SelectMethod=Cursor;");
      String url = sb.toString();
      Connection connection = null;
      try {
         Class.forName(SQLSERVER_DRIVER).newInstance();
         connection = DriverManager.getConnection(url, user, password);
      } catch (Exception e) {
         throw new Exception("ERROR: Database Connection failed");
      }
      return connection;
   }

   // removes rows from the given table
   public static void deleteRows(Connection connection, String table)
         throws Exception {
      if (connection == null)
         throw new Exception("ERROR: The database has no connection!");
      PreparedStatement statement = null;
      try {
         // No WHERE clause, so every row goes; with auto commit off, a later rollBack restores
         // them.
         String sqlStr = "DELETE FROM " + table;
         statement = connection.prepareStatement(sqlStr);
         statement.executeUpdate();
      } catch (SQLException e) {
         // Every SQLException is reported as a missing table, whatever its real cause.
         throw new Exception("ERROR: Delete Failed: Table " + table
               + " does not exist");
      } finally {
         // A failure to close is printed and swallowed so it cannot replace the main exception or
         // turn success into failure.
         if (statement != null){
            try{
               statement.close();
            }catch(SQLException sqlE){
               sqlE.printStackTrace();
            }
         }
      }
   }

   // adds a new record for every edge
   public static void insertRow(Connection connection, String table,
         String cState, String nState, String action) throws Exception {
      if (connection == null)
         throw new Exception("ERROR: The database has no connection!");
      StringBuffer sb = new StringBuffer();
      sb.append("insert into ");
      sb.append(table);
      // The column names are fixed and the three values are bound as parameters; only the table
      // name is concatenated.
      sb.append(" (Currentstate,nextstate,action) VALUES(?, ?, ?)");
      PreparedStatement statement = null;
      try {
         statement = connection.prepareStatement(sb.toString());
         statement.setString(1, cState);
         statement.setString(2, nState);
         statement.setString(3, action);
         statement.execute();
         // no commit here, the caller commits the whole transaction
      } catch (SQLException e) {
         String err = "ERROR: Insert failed " + e.getMessage();
         throw new Exception(err);
      } finally {
         if (statement != null){
            try{
               statement.close();
            }catch(SQLException sqlE){
               sqlE.printStackTrace();
            }
         }
      }
   }

   // rollback the changes to database on an error insert
   public static void rollBack(Connection connection) throws Exception {

      if (connection == null)
         throw new Exception("ERROR: The database has no connection!");
      try {
         // Undoes everything since the last commit, including the deleteRows call; this only has
         // effect when auto commit is off.
         connection.rollback();
      } catch (SQLException e) {
         String err = "ERROR: Unable to rollback transaction! " + e.getMessage();
         throw new Exception(err);
      }
   }

   /*
    * locks the table and gets the states and the codes of the changesets that
    * are not closed, grouped by state
    */
   public static HashMap selectCSStatus(Connection connection, String table)
         throws Exception {
      if (connection == null)
         throw new Exception("ERROR: The database has no connection!");
      // A fresh map on each call keeps states from an earlier call out of this result.
      mStat = new HashMap();
      PreparedStatement statement = null;
      PreparedStatement lockStatement = null;
      try {
         StringBuffer lockStr = new StringBuffer();
         lockStr.append("lock table ");
         lockStr.append(table);
         // For IFW_CHANGESET this gives "lock table IFW_CHANGESET in exclusive mode nowait". With
         // nowait the statement fails at once if another session holds a lock, instead of waiting.
         // The lock lasts until the transaction ends, which is why auto commit must already be
         // off.
         lockStr.append(" in exclusive mode nowait");
         lockStatement = connection.prepareStatement(lockStr.toString());
         lockStatement.execute();
      } catch (SQLException e) {
         String err = "ERROR: Locking " + table + " failed: " + e.getMessage();
         throw new Exception(err);
      } finally {
         if (lockStatement != null){
            try{
               lockStatement.close();
            }catch(SQLException sqlE){
               sqlE.printStackTrace();
            }
         }
      }

      try {
         StringBuffer sqlStr = new StringBuffer();
         sqlStr.append("select state,code from ");
         sqlStr.append(table);
         // Rows with a null state fail the != test and are excluded, so status below is never
         // null. The filter matches only the exact text 'CLOSED', so a lower-case 'closed' row
         // still comes back and is grouped under CLOSED.
         sqlStr.append(" where state != 'CLOSED'");
         statement = connection.prepareStatement(sqlStr.toString());
         ResultSet result = statement.executeQuery();
         while (result.next()) {
            String status = result.getString(1);
            String code = result.getString(2);

            // Upper-casing makes the keys match the graph nodes, which the loader stores in upper
            // case.
            createStatusCode(status.toUpperCase(), code);

         }
         // Closed only on success; closing the statement in finally also closes it under JDBC.
         result.close();
      } catch (SQLException e) {
         String err = "ERROR: Executing query : " + e.getMessage();
         throw new Exception(err);
      } finally {
         if (statement != null){
            try{
               statement.close();
            }catch(SQLException sqlE){
               sqlE.printStackTrace();
            }
         }
      }
      
      // The shared map itself is returned, so changes the caller makes to it, or to its key set,
      // change mStat.
      return mStat;
   }

   // sets and gets the auto commit state of the connection
   public static void setAutoCommit(Connection conn, boolean b)
         throws Exception {
      if (conn == null)
         throw new Exception("ERROR: The database has no connection!");
      try {
         // Passing false makes the following statements one transaction, ended by Commit or
         // rollBack.
         conn.setAutoCommit(b);
      } catch (SQLException e) {
         String err = "ERROR: Can not set the connections auto commit mode! "
               + e.getMessage();
         throw new Exception(err);
      }
   }

   public static boolean getAutoCommit(Connection conn) throws Exception {
      if (conn == null)
         throw new Exception("ERROR: The database has no connection!");
      try {
         return conn.getAutoCommit();
      } catch (SQLException e) {
         String err = "ERROR: Can not get the connections auto commit mode! "
               + e.getMessage();
         throw new Exception(err);
      }
   }

   public static void Commit(Connection conn) throws Exception {
      if (conn == null)
         throw new Exception("ERROR: The database has no connection!");
      try {
         // Makes the deleteRows call and all insertRow calls since auto commit was turned off
         // permanent together.
         conn.commit();
      } catch (SQLException e) {
         String err = "ERROR: Unable to commit transaction! " + e.getMessage();
         throw new Exception(err);
      }
   }

   /**
    * Relies on selectCSStatus having just set mStat. Rows (OPEN, A1), (OPEN, A2), (REVIEW, B1)
    * give {OPEN=[A1, A2], REVIEW=[B1]}, with codes kept in row order; a null code is stored as a
    * null element.
    */
   private static void createStatusCode(String status, String code) {
      if (mStat.containsKey(status)) {
         Vector v = (Vector) mStat.get(status);
         v.addElement(code);
      } else {
         Vector v = new Vector();
         v.addElement(code);
         mStat.put(status, v);
      }
   }

}
