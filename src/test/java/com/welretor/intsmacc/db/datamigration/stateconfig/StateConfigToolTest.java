/*
 * Tests StateConfigTool end to end against a PostgreSQL database reached through JDBC: each test
 * writes a CSV state file to a temp path, builds the tool's command line with args, and then
 * checks either the rows left in IFW_CSSTATE or the error message raised. The tables are recreated
 * once per class and emptied before each test, so no test sees another's rows. Error cases run the
 * tool's steps in-process through assertError, while usage errors run the tool in a child JVM.
 */
package com.welretor.intsmacc.db.datamigration.stateconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tool against the local PostgreSQL (localhost:5432, database, user and password
 * stateconfig) through the stand-in drivers in stubs/.
 */
public class StateConfigToolTest {
   /**
    * The file mixes case, spaces, a comment and an empty line; VALID_ROWS holds the table rows the
    * tests expect after loading it, with the state names upper-cased and trimmed.
    */
   private static final String[] VALID = { "# current, next, action", "",
         "inprogress, Review, automatic", "REVIEW,READYTOEXPORT,MANUAL",
         "READYTOEXPORT,EXPORTED,MANUAL", "EXPORTED,CLOSED,AUTOMATIC" };

   private static final Set<String> VALID_ROWS = new HashSet<String>(Arrays.asList(
         "INPROGRESS>REVIEW:MANUAL", "REVIEW>READYTOEXPORT:MANUAL",
         "READYTOEXPORT>EXPORTED:AUTOMATIC", "EXPORTED>CLOSED:MANUAL"));

   /**
    * A file that passes every state rule; assertRuleError and several tests build on it.
    */
   private static final String[] BASE = { "INPROGRESS,READYTOEXPORT,M",
         "READYTOEXPORT,EXPORTED,A", "EXPORTED,CLOSED,M" };

   @BeforeClass
   public static void createTables() throws Exception {
      // Drops both tables, then runs schema.sql in the same execute, so the schema always starts
      // fresh.
      sql("DROP TABLE IF EXISTS IFW_CHANGESET; DROP TABLE IF EXISTS IFW_CSSTATE; "
            + new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")),
                  StandardCharsets.UTF_8));
   }

   @Before
   public void emptyTables() throws Exception {
      sql("DELETE FROM IFW_CHANGESET; DELETE FROM IFW_CSSTATE");
   }

   @Test
   public void loadReplacesTheRowsWithTheFileEdges() throws Exception {
      // OLD>OLDER must vanish after the load, and changesets in REVIEW and CLOSED do not block it
      // because both states remain in the file.
      sql("INSERT INTO IFW_CSSTATE VALUES ('OLD', 'OLDER', 'MANUAL');"
            + "INSERT INTO IFW_CHANGESET VALUES ('c1', 'REVIEW'), ('c2', 'CLOSED')");
      StateConfigTool.main(args(config(VALID), "ORACLE"));
      assertEquals(VALID_ROWS, rows());
   }

   @Test
   public void insertRowClosesItsStatement() throws Exception {
      // Records every PreparedStatement the proxied connection hands out, so the test can check
      // that insertRow prepares exactly one and closes it.
      final List<PreparedStatement> opened = new ArrayList<PreparedStatement>();
      try (final Connection c = connect()) {
         Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
               new Class[] { Connection.class }, (proxy, method, methodArgs) -> {
                  // Every Connection call is forwarded to the real connection unchanged.
                  Object result = method.invoke(c, methodArgs);
                  if (result instanceof PreparedStatement)
                     opened.add((PreparedStatement) result);
                  return result;
               });
         DBUtil.insertRow(watched, "IFW_CSSTATE", "INPROGRESS", "READYTOEXPORT", "MANUAL");
         assertEquals(1, opened.size());
         assertTrue(opened.get(0).isClosed());
      }
   }

   @Test
   public void loadGoesThroughEachDatabaseType() throws Exception {
      String file = config(VALID);
      // The lower-case sqlserver run shows that the database type is matched without regard to
      // case.
      StateConfigTool.main(args(file, "DB2"));
      assertEquals(VALID_ROWS, rows());
      sql("DELETE FROM IFW_CSSTATE");
      StateConfigTool.main(args(file, "sqlserver"));
      assertEquals(VALID_ROWS, rows());
      assertError("ERROR: Unsupported DBType", args(file, "MYSQL"));
   }

   @Test
   public void statesInUseStopTheLoad() throws Exception {
      StateConfigTool.main(args(config(VALID), "ORACLE"));
      // Lower-case 'review' is reported under REVIEW together with c2. EXPORTED is still in BASE,
      // so c3 is not listed.
      sql("INSERT INTO IFW_CHANGESET VALUES ('c1', 'review'), ('c2', 'REVIEW'), ('c3', 'EXPORTED')");
      assertError("ERROR: Trying to delete states in use.\nFollowing states in use: \n"
            + "state: REVIEW by changeset(s): [c1, c2]", args(config(BASE), "ORACLE"));
      // The failed load must leave the earlier rows untouched.
      assertEquals(VALID_ROWS, rows());
   }

   @Test
   public void failedInsertRollsBackTheLoad() throws Exception {
      StateConfigTool.main(args(config(VALID), "ORACLE"));
      // This state is long enough that the test expects its insert to fail; afterwards the table
      // must still hold VALID_ROWS.
      String longState = "REVIEWEDBYTHEWHOLEBOARDOFDIRECTORS";
      assertError("ERROR: Insert failed", args(config("INPROGRESS," + longState + ",M",
            longState + ",READYTOEXPORT,M", BASE[1], BASE[2]), "ORACLE"));
      assertEquals(VALID_ROWS, rows());
   }

   @Test
   public void lineWithOtherThanThreeColumnsIsAParseError() throws Exception {
      String file = config("# comment", "", BASE[0], "READYTOEXPORT,EXPORTED", BASE[2]);
      assertError("Parse error in file: " + file + " at line 4. Expecting 3 columns. Found 2",
            args(file, "ORACLE"));
   }

   @Test
   public void stateRulesAreChecked() throws Exception {
      // Only two of BASE's edges are loaded, leaving out EXPORTED,CLOSED.
      assertError("Cannot delete system predefined state", args(config(BASE[0], BASE[1]), "ORACLE"));
      assertRuleError("INPROGRESS must be the only initial state: [OTHER]", "OTHER,INPROGRESS,M");
      assertRuleError("CLOSED cannot transition to any other state", "CLOSED,INPROGRESS,M");
      assertError("READYTOEXPORT state should go to EXPORTED", args(config("INPROGRESS,EXPORTED,M",
            "EXPORTED,CLOSED,M", BASE[0], "READYTOEXPORT,INPROGRESS,M"), "ORACLE"));
      assertError("EXPORTED state should go to CLOSED", args(config(BASE[0], BASE[1],
            "EXPORTED,INPROGRESS,M", "INPROGRESS,CLOSED,M"), "ORACLE"));
      assertRuleError("REVIEW cannot be a final State", "INPROGRESS,REVIEW,M");
      assertRuleError("REVIEW not allowed to transition to EXPORTED or CLOSED",
            "INPROGRESS,REVIEW,M", "REVIEW,EXPORTED,M");
      assertRuleError("REVIEW not allowed to transition to EXPORTED or CLOSED",
            "INPROGRESS,REVIEW,M", "REVIEW,CLOSED,M");
   }

   @Test
   public void commandLineErrorsPrintTheUsage() throws Exception {
      assertUsage("-help");
      assertUsage("-f", "states.csv");
      assertUsage("-x");

      // Per these checks, getopt returns 1 for each option it reads and -1 at the end or on an
      // error, and on an error it sets optErr.
      Getopt g = new Getopt("f:,help");
      assertEquals(1, g.getopt(new String[] { "-help", "-help" }));
      assertEquals(-1, g.getopt(new String[] { "-help", "-help" }));
      assertEquals("option help seen before", g.optErr);
      g = new Getopt("f:,help");
      // A word that starts with a dash is not taken as the argument of -f.
      assertEquals(-1, g.getopt(new String[] { "-f", "-help" }));
      assertEquals("option -f requires an argument ", g.optErr);
      g = new Getopt("f:,help");
      // After "--", the next word comes back with an empty opt and the word itself as optArg.
      assertEquals(1, g.getopt(new String[] { "--", "-f" }));
      assertEquals("", g.opt);
      assertEquals("-f", g.optArg);
   }

   /* Checks the error that the given lines, added to the valid BASE, give. */
   private static void assertRuleError(String expected, String... lines) throws Exception {
      // Example: "OTHER,INPROGRESS,M" makes four lines in which OTHER appears only as a current
      // state, giving a second initial state.
      String[] all = Arrays.copyOf(BASE, BASE.length + lines.length);
      System.arraycopy(lines, 0, all, BASE.length, lines.length);
      assertError(expected, args(config(all), "ORACLE"));
   }

   /* Runs the steps of StateConfigTool.main, which ends the JVM on an error. */
   private static void assertError(String expected, String[] args) {
      StateConfigTool tool = new StateConfigTool();
      String error = null;
      try {
         // Any exception from these steps ends the run. Its message must contain the expected
         // text, and a run with no error fails the assertion.
         tool.parseCommandLineArgs(args);
         tool.parseConfigFile();
         tool.validateStates();
         tool.makeDBConnection();
         tool.findOpenChangeSets();
      } catch (Exception e) {
         error = e.getMessage();
      }
      assertTrue("expected " + expected + ", got " + error,
            error != null && error.contains(expected));
   }

   /* usage() ends the JVM, so the tool runs in a child java process. */
   private static void assertUsage(String... toolArgs) throws Exception {
      // The child process uses this JVM's class path, so it sees the same tool and driver classes.
      String[] command = { "java", "-cp", System.getProperty("java.class.path"),
            StateConfigTool.class.getName() };
      command = Arrays.copyOf(command, command.length + toolArgs.length);
      // Index 4 is the length of the base command, so the tool's arguments follow the class name.
      System.arraycopy(toolArgs, 0, command, 4, toolArgs.length);
      File out = File.createTempFile("usage", ".txt");
      out.deleteOnExit();
      // Standard output and standard error both go to the temp file, wherever the usage text is
      // printed.
      Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
      // The test expects the tool to exit with status 255 after printing the usage.
      assertEquals(255, p.waitFor());
      String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      assertTrue(text, text.contains("USAGE: stateconfigtool -f filename"));
   }

   private static String[] args(String file, String dbType) {
      // Host, port, database, user and password point at the same local database that connect
      // uses.
      return new String[] { "-f", file, "-d", dbType, "-h", "localhost", "-n", "5432", "-i",
            "stateconfig", "-u", "stateconfig", "-p", "stateconfig" };
   }

   private static String config(String... lines) throws Exception {
      File f = File.createTempFile("states", ".csv");
      f.deleteOnExit();
      // Each line is written with a line separator. The returned path is the same text that
      // appears in parse error messages.
      Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
      return f.getPath();
   }

   private static Connection connect() throws Exception {
      return DriverManager.getConnection("jdbc:postgresql://localhost:5432/stateconfig",
            "stateconfig", "stateconfig");
   }

   private static void sql(String statements) throws Exception {
      try (Connection c = connect(); Statement s = c.createStatement()) {
         // One execute can carry several statements separated by semicolons, as createTables and
         // emptyTables need.
         s.execute(statements);
      }
   }

   private static Set<String> rows() throws Exception {
      Set<String> rows = new HashSet<String>();
      try (Connection c = connect(); Statement s = c.createStatement();
            ResultSet r = s.executeQuery("SELECT Currentstate, nextstate, action FROM IFW_CSSTATE")) {
         while (r.next())
            rows.add(r.getString(1) + ">" + r.getString(2) + ":" + r.getString(3));
      }
      return rows;
   }
}
