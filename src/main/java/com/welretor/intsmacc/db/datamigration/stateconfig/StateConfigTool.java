package com.welretor.intsmacc.db.datamigration.stateconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads the changeset state transitions from a config file into the
 * database after validating them.
 */

public class StateConfigTool {
   /* To store the option values used */
   private String mDBType;

   private String mDBName;

   private int mPort;

   private String mHostName;

   private String mUserName;

   private String mPassword;

   private String mFileName;

   /* Table names */
   private static final String stateT = "IFW_CSSTATE";

   private static final String cSetT = "IFW_CHANGESET";

   /* Used Objects in the class */
   private StateGraph mGraph; //the graph
   
   private Connection mConn = null;  

   public StateConfigTool() {
      mGraph = new StateGraph();
     
   }

   /*-------------------------------------------------------------
    * Pick up command line arguments from main and store them
    -------------------------------------------------------------*/
   public void parseCommandLineArgs(String[] args) throws Exception {
      // Every option except help takes a value.
      Getopt g = new Getopt("f:,d:,h:,n:,u:,i:,p:,help");
      // The loop also stops on errors, which are checked after it.
      while (g.getopt(args) != -1) {
         if ("f".equals(g.opt))
            mFileName = g.optArg;
         else if ("h".equals(g.opt))
            mHostName = g.optArg;
         else if ("d".equals(g.opt))
            mDBType = g.optArg;
         else if ("n".equals(g.opt))
            mPort = new Integer(g.optArg).intValue();
         else if ("u".equals(g.opt))
            mUserName = g.optArg;
         else if ("i".equals(g.opt))
            mDBName = g.optArg;
         else if ("p".equals(g.opt))
            mPassword = g.optArg;
         else if ("help".equals(g.opt))
            usage();
         else if ("".equals(g.opt)) {
            // Anything given without an option switch is rejected.
            System.out.println("found parameter: " + g.optArg
                  + ", without any corresponding option switch");
            usage();
         }

      }
      // optErr is empty on a normal end of args, so a non-empty value here means parsing stopped
      // early.
      if (!(g.optErr.equals(""))) {
         System.out.println("ERROR: " + g.optErr);
         /* this will print out the usage and exit */
         usage();
      }
      Set s = g.unseenOptions();
      /* all options except help are required */
      s.remove("help");

      if (s.isEmpty() == false) {

         System.out.println("Missing option(s): " + s.toString());
         usage();
      }

   }

   /*-------------------------------------------------------------
    * 	Print out usage for command line options and exit
    --------------------------------------------------------------*/
   private void usage() {
      System.out
            .println("USAGE: stateconfigtool -f filename -d dbtype -h host -n port -i dbinstance -u username -p password [-help]");
      // Exits the JVM with status -1, so callers never get control back after this call.
      System.exit(-1);
   }

   /*-------------------------------------------------------------
    * Parse Config file and store it in the  graph
    --------------------------------------------------------------*/

   public void parseConfigFile() throws Exception {
      BufferedReader br = null;
      try {
         FileReader fr = new FileReader(new File(mFileName));
         br = new BufferedReader(fr);
         String str;
         /* variables needed to be set in the graph */
         String stateA = null;
         String stateB = null;
         String action = null;
         /* variable to parse tokens */
         StringTokenizer stok;
         // line counts every line, including skipped ones, so error messages point to the real
         // line in the file.
         int line = 0, i;
         while ((str = br.readLine()) != null) {

            line += 1;
            i = 0;

            /* skip empty lines and comments */
            if (str.equals("") || str.startsWith("#"))
               continue;
            // StringTokenizer skips empty fields, so "A,,B" counts as 2 columns. Extra columns are
            // still counted and make i greater than 3.
            stok = new StringTokenizer(str, ",");
            while (stok.hasMoreTokens()) {
               String t = stok.nextToken();
               switch (i) {
               case 0:
                  stateA = t.trim();
                  break;
               case 1:
                  stateB = t.trim();
                  break;
               case 2:
                  action = t.trim();
                  break;
               }
               i++;
            }
            if (i != 3)
               throw new Exception("Parse error in file: " + mFileName
                     + " at line " + line + ". Expecting 3 columns. Found "
                     + i);
            // only READYTOEXPORT -> EXPORTED is automatic, the action
            // column of the file is overridden
            if (stateA.equalsIgnoreCase(DMConstants.READYTOEXPORT)
                  && stateB.equalsIgnoreCase(DMConstants.EXPORTED))
               action = DMConstants.AUTOMATIC;
            else
               action = DMConstants.MANUAL;
            // Node names are upper-cased so they match DMConstants and the upper-cased database
            // states. A repeated edge overwrites the earlier one.
            mGraph.insertEdge(stateA.toUpperCase(), stateB.toUpperCase(),
                  action.toUpperCase());
         }

      } catch (IOException io) {
       
         throw new Exception("ERROR: " + io.getMessage());

      } finally {
         if (br != null)
            br.close();
      }

   }

   /*-------------------------------------------------------------
    * validate the configured states against the system predefined states
    ------------------------------------------------------------*/
   public boolean validateStates() throws Exception {
      /* all predefined states must be present */
      if (!(mGraph.isNode(DMConstants.INPROGRESS)
            && mGraph.isNode(DMConstants.READYTOEXPORT)
            && mGraph.isNode(DMConstants.EXPORTED) && mGraph
            .isNode(DMConstants.CLOSED))){
         // All four predefined states must appear as nodes in the file.
         throw new Exception("ERROR: Cannot delete system predefined state " +
               "[INPROGRESS,READYTOEXPORTED,EXPORTED,CLOSED]");  
       }

      /* INPROGRESS is the only initial state. */
      /* the reachable set of INPROGRESS will have all the nodes in it. */
      /* if all the sinks are excluded (the rest) it is an error */
      Set s = mGraph.reachableSet(DMConstants.INPROGRESS);
      Set n = mGraph.nodeSet();
      // Any unreachable node that has outgoing edges is an extra initial state. Unreachable sinks
      // are dropped from the message, but the error is still raised even when only sinks are
      // unreachable.
      if (!s.containsAll(n)) { //Found an initial state
         n.removeAll(s); //other initial states
         //leave the sinks out of the message
         Iterator i = n.iterator();
         Set m = new HashSet();
         while (i.hasNext()) {
            String x = (String) i.next();
            if (mGraph.isSink(x)) {
               m.add(x);
            }
         }
         n.removeAll(m);
            String err = "ERROR: INPROGRESS must be the only initial state: ";
            throw new Exception(err + n.toString()
                  + " are also initial states in the given config.");
      }

      /* CLOSED can't transition to any other state */
      if (!(mGraph.isSink(DMConstants.CLOSED)))
         throw new Exception("ERROR: " + DMConstants.CLOSED
               + " cannot transition to any other state. Transitions to: "
                  + mGraph.neighborSet(DMConstants.CLOSED).toString()
                  + " in given config");

      /* READYTOEXPORT always goes to EXPORTED */
      if (!(mGraph.isEdge(DMConstants.READYTOEXPORT, DMConstants.EXPORTED)))
         throw new Exception("ERROR: " + DMConstants.READYTOEXPORT
               + " state should go to " + DMConstants.EXPORTED);

      /* EXPORTED always goes to CLOSED */
      if (!(mGraph.isEdge(DMConstants.EXPORTED, DMConstants.CLOSED)))
         throw new Exception("ERROR: " + DMConstants.EXPORTED
               + " state should go to " + DMConstants.CLOSED);

      /* user states can't be final and aren't allowed to close or export */
      n.remove(DMConstants.INPROGRESS);
      n.remove(DMConstants.READYTOEXPORT);
      n.remove(DMConstants.EXPORTED);
      n.remove(DMConstants.CLOSED);
      Iterator i = n.iterator();
      while (i.hasNext()) {
         String node = (String) i.next();
         if (mGraph.isSink(node))
            throw new Exception("ERROR: " + node + " cannot be a final State");
         // Custom states may not go directly to EXPORTED or CLOSED; together with the sink check,
         // each one must lead on to some other state.
         Set nbrs = mGraph.neighborSet(node);

         if (nbrs.contains(DMConstants.CLOSED)
               || nbrs.contains(DMConstants.EXPORTED)) {
            throw new Exception(node + " not allowed to transition to "
                  + DMConstants.EXPORTED + " or " + DMConstants.CLOSED);
         }
      }

      return true;
   }

   /*-------------------------------------------------------------
    * Make database connection <- DBUtil.java
    --------------------------------------------------------------*/
   public void makeDBConnection() throws Exception{
      
      mConn = DBUtil.createDBConnection(mDBType, mUserName, mPassword, mHostName, mPort, mDBName);
      if(mConn == null)
         throw new Exception("ERROR: Database Connection failed");
      
   }

   /*-------------------------------------------------------------
    * find out the open changesets in the current db and check that
    * their states are still configured, then load the new states.
    --------------------------------------------------------------*/
   public void findOpenChangeSets() throws Exception {
      // Must come before selectCSStatus so the table lock, the delete and the inserts all run in
      // one transaction.
      DBUtil.setAutoCommit(mConn, false);
      HashMap csStatus;
      csStatus = DBUtil.selectCSStatus(mConn, cSetT);
      Set keys = csStatus.keySet();
      Set t = mGraph.nodeSet();
      String status_code = "";
      // Every state still used by an open changeset must remain a node in the new config.
      if (!t.containsAll(keys)) {
         // Removing from keys also changes csStatus, because a key set is a view of its map; the
         // map is only used for lookups afterwards.
         keys.removeAll(t);
         Iterator i = keys.iterator();
         while (i.hasNext()) {
            String s = (String) i.next();
            Vector v = (Vector) csStatus.get(s);
            StringBuffer sb = new StringBuffer();
            sb.append(status_code);
            sb.append("\n");
            sb.append("state: ");
            sb.append(s);
            sb.append(" by changeset(s): ");
            sb.append(v.toString());
            status_code = sb.toString();
         }
         DBUtil.closeConnection(mConn);
         throw new Exception("ERROR: Trying to delete states in use." + "\n" +
               "Following states in use: " + status_code);
      }
      loadStateConfig();
      // Committing in loadStateConfig ends the transaction and releases the table lock before the
      // connection closes.
      DBUtil.closeConnection(mConn);

   }

   /*-------------------------------------------------------------
    * Do the actual loading tasks of the states clearing the previous stuff in the table.
    * using a transaction. <- DBUtil.java
    --------------------------------------------------------------*/
   public void loadStateConfig() throws Exception {

      // The old transitions are deleted in the same transaction, so a failed insert rolls back to
      // the previous table contents.
      DBUtil.deleteRows(mConn, stateT); 
      Set s = mGraph.nodeSet();
      Iterator i = s.iterator();
      while (i.hasNext()) {
         String node = (String) i.next();
         Set nbrs = mGraph.neighborSet(node);
         Iterator k = nbrs.iterator();
         while (k.hasNext()) {
            String nbr = (String) k.next();
            // Every pair from neighborSet is an edge, so the value is never null here.
            String action = (String) mGraph.getValue(node, nbr);
            try{
               DBUtil.insertRow(mConn, stateT, node, nbr, action);
            }catch(Exception e){
               DBUtil.rollBack(mConn);
               throw new Exception( e.getMessage());
            }
         }
      }
      // A failed commit is not followed by a rollback and the connection stays open; the exception
      // goes up to main, which exits.
      DBUtil.Commit(mConn);
   }

   /*-------------------------------------------------------------
    * Parses the arguments and the config file, validates the states
    * and loads them into the database
    -------------------------------------------------------------*/
   public static void main(String[] args) {
      StateConfigTool sCT = new StateConfigTool();
      try{
      sCT.parseCommandLineArgs(args);
      sCT.parseConfigFile();
      // validateStates either returns true or throws, so the else case never happens.
      if(sCT.validateStates()){
         sCT.makeDBConnection();
         sCT.findOpenChangeSets();
      }
      System.out.println ("Successfully loaded new states!");  
     }catch(Exception e){
        System.out.println(e.getMessage());
        System.out.println("Loading new states unsuccessful!");
        System.exit(-1);
     }
   }
}
