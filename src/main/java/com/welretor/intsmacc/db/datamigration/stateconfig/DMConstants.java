package com.welretor.intsmacc.db.datamigration.stateconfig;

/*************************************************************
 * Constants for the change set states and transition actions
 */

public class DMConstants {
   // These are the predefined states for the change sets
   public static final String INPROGRESS = "INPROGRESS";

   /**
    * The state names are compared against upper-cased graph nodes, so they must stay in upper
    * case.
    */
   public static final String READYTOEXPORT = "READYTOEXPORT";

   public static final String EXPORTED = "EXPORTED";

   public static final String CLOSED = "CLOSED";

   // transition actions
   public static final String MANUAL = "MANUAL";

   public static final String AUTOMATIC = "AUTOMATIC";

   /**
    * Empty string constant.
    */
   public static final String EMPTY_STRING = "";

}
