package com.welretor.intsmacc.db.datamigration.stateconfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class Getopt {
   private HashMap mOpts = null;

   private HashMap mSeen = null;

   private int mCurrentIndex = 0;

   public String optArg = null;

   public String optErr = null;

   public String opt = null;

   public int optInd = mCurrentIndex;

   private boolean mIgnoreOptions = false;

   /**
    * options is a comma-separated list; a trailing ':' marks an option that takes an argument.
    * Example: "f:,help" makes f require a value and help a plain switch.
    */
   public Getopt(String options) {
      //initializations
      mCurrentIndex = 0;
      optInd = mCurrentIndex;
      mIgnoreOptions = false;

      StringTokenizer stok = new StringTokenizer(options, ",");
      mOpts = new HashMap();
      mSeen = new HashMap();

      //populate the mOpts hashmap table

      while (stok.hasMoreTokens()) {
         String curOption = stok.nextToken();
         //if  the curOption is not a switch it will NOT end with ':'

         if (curOption.endsWith(":")) {
            //strip the : sign and store it along with 1
            String s = curOption.substring(0, curOption.length() - 1);
            // 1 means the option needs an argument and 0 means it is a switch; getopt relies on
            // these two values.
            mOpts.put(s, new Integer(1));
         } else {
            //store it with a 0
            mOpts.put(curOption, new Integer(0));
         }
      }

   }

   //parses the next option or argument; returns 1 on success,
   //-1 at the end of the arguments or on an error
   public int getopt(String[] args) {
      int size = args.length;
      optErr = "";
      optArg = "";

      // End of the arguments. optErr is left empty here, which is how callers tell a normal end
      // from an error.
      if (mCurrentIndex > size - 1) {
         //no argument..could mean it is the end of all
         return -1;
      }

      String o = args[mCurrentIndex];

      // After "--" every remaining token is returned as a plain argument with opt set to "", even
      // when it starts with "-".
      if (!o.startsWith("-") || mIgnoreOptions) {
         //the current string doesn't start with a - so it is not an option
         //just store it and retun
         opt = "";
         optArg = new String(o);
         mCurrentIndex += 1;
         optInd = mCurrentIndex;

         return 1;
      }

      if (o.equals("--")) { //o is ''--'' further options no longer parsed
         mIgnoreOptions = true;
         mCurrentIndex += 1;
         optInd = mCurrentIndex;
         // Skips "--" itself and parses the next token.
         return getopt(args);
      }

      //might be a valid option
      String option = o.substring(1);

      if (!mOpts.containsKey(option)) { //invalid option
         optErr = "Invalid option: " + option; 
         opt = new String(option);
         optArg = "";
         mCurrentIndex += 1;
         optInd = mCurrentIndex;

         // Errors also return -1, so a loop on != -1 stops at the first error; the caller has to
         // check optErr afterwards.
         return -1;
      }

      // Each option is accepted only once; repeating it is an error.
      if (mSeen.containsKey(option)) { //option was seen before
         StringBuffer st = new StringBuffer();
         st.append("option ");
         st.append(option);
         st.append(" seen before");
         optErr = st.toString();
         opt = new String(option);
         optArg = "";
         mCurrentIndex += 1;
         optInd = mCurrentIndex;
         return -1;
      } else { //first sighting, unseen option
         mSeen.put(option, new Integer(0));

         if (mOpts.get(option).equals(new Integer(0))) {
            //it might be switch that don't need any arguments...
            optErr = "";
            opt = new String(option);
            optArg = "";
            mCurrentIndex += 1;
            optInd = mCurrentIndex;

            return 1;
         } else {

            //it is a valid option and it needs an argument
            mCurrentIndex += 1;
            optInd = mCurrentIndex;

            opt = new String(option);

            StringBuffer sb = new StringBuffer();
            // The option is at the end of args. mCurrentIndex has already moved past it, so a
            // further call returns -1.
            if (mCurrentIndex > size - 1) { //expects a parameter
               sb.append("option ");
               sb.append(o);
               sb.append(" requires an argument ");
               optErr = sb.toString();
               optArg = "";
               opt = new String(option);
               return -1;
            }

            //now storing the arguments
            optArg = new String(args[mCurrentIndex]);

            // A following token that names a known option counts as a missing argument, so "-f -d"
            // is an error; an unknown "-x" is accepted as the value.
            if (optArg.startsWith("-")) {
               String n = optArg.substring(1);
               if (mOpts.containsKey(n)) { //oops it is not an argument
                  //but an option, so the argument is missing
                  sb.append("option ");
                  sb.append(o);
                  sb.append(" requires an argument ");
                  optErr = sb.toString();
                  optArg = "";
                  return -1;
               }
            }

            //got an argument so do the rest  

            optErr = "";
            mCurrentIndex += 1;
            optInd = mCurrentIndex;

            return 1;
         }
      }

   }

   //returns all options unseen
   public Set unseenOptions() {
      // Options marked seen include those that were rejected for having no argument.
      Set s = new HashSet();
      s.addAll(mSeen.keySet());

      Set t = new HashSet();
      t.addAll(mOpts.keySet());

      t.removeAll(s);

      return t;
      //: (key set of mOpts) - (keyset of mSeen)

   }

   //returns all configured options
   public Set seenOptions() {
      // Returns every configured option, whether seen or not.
      Set t = new HashSet();
      t.addAll(mOpts.keySet());
      return t;

   }

}
