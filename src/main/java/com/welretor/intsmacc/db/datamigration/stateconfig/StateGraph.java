package com.welretor.intsmacc.db.datamigration.stateconfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StateGraph {

   //this graph is maintained as a hashtable of 
   //hashtables

   /*Class Variables*/

   //hashtable to store the graph
   private HashMap mG = null;

   //constructor

   public StateGraph() {
      // Maps each node to its own map from neighbor to edge value. Every target node gets an
      // entry, so sinks are nodes with an empty map.
      mG = new HashMap(); 
   }

   //inserts an edge to the graph G
   public void insertEdge(Object s, Object t, Object value) {
      //check if s is in G
      //no : put <s , <t,wt> > structure and go on
      //yes: get its hash put <t,wt>
      //use the same code to put t <,> if t not in G
      if (mG.containsKey(s)) {
         HashMap h = (HashMap) mG.get(s);
         h.put(t, value);
      } else {
         HashMap h = new HashMap();
         h.put(t, value);
         mG.put(s, h);
      }

      // Registers the target as a node so that isNode and isSink see it.
      if (!mG.containsKey(t)) {
         HashMap h = new HashMap();
         mG.put(t, h);
      }

   }

   //checks if node p is in the graph
   public boolean isNode(Object p) {
      return mG.containsKey(p);
   }

   //checks if node p is a sink
   public boolean isSink(Object p) {
      if (isNode(p)) {
         HashMap h = (HashMap) mG.get(p);
         if (h.size() == 0)
            return true;
      }
      return false;
   }

   //returns the set of nodes in the graph
   public Set nodeSet() {
      Set s = new HashSet();
      s.addAll(mG.keySet());
      return s;
   }

   //returns the set of neighbors of a node n 
   //[the nodes to which n points to etc...]
   public Set neighborSet(Object n) {
      // Returns null for unknown nodes; callers in this package only pass nodes that are known.
      if (!isNode(n))
         return null;

      HashMap nbrs = (HashMap) mG.get(n);
      Set s = new HashSet();
      s.addAll(nbrs.keySet());
      return s;
   }

   //the graph is implemented
   //as hashtable of hash tables
   //so to check if it is an edge (s,t)
   //look at the value of the key s
   //which is a hashtable
   //and check if t is a key of it
   public boolean isEdge(Object s, Object t) {
      if (!isNode(s))
         return false;
      HashMap h = (HashMap) mG.get(s);
      if (h.containsKey(t))
         return true;
      return false;
   }

   //returns the Value of the edge(s,t)
   //if the edge doesn't exists returns null
   public Object getValue(Object s, Object t) {
      if (!isNode(s))
         return null;
      HashMap h = (HashMap) mG.get(s);
      if (h.containsKey(t))
         return h.get(t);
      return null;
   }

   //returns the set of nodes reachable from
   //node p 

   public Set reachableSet(Object p) {
      // Returns null when p is not a node. The result includes p itself.
      if (!mG.containsKey(p))
         return null;
      HashMap seen = new HashMap();
      seen.put(p, new Integer(0));
      reachableList(seen);
      Set s = new HashSet();
      s.addAll(seen.keySet());
      return s;
   }

   //marks one unvisited node (value 0) as visited (value 1), adds its
   //neighbors as unvisited and repeats until all nodes are visited
   private void reachableList(HashMap seen) {
      // A value of 0 means found but not yet expanded, and 1 means expanded. Each call expands one
      // node and then recurses, so recursion depth grows with the number of reachable nodes.
      Set s = seen.keySet();
      Iterator e = s.iterator();
      Object n = null;
      boolean done = true;
      while (e.hasNext()) {
         n = e.next();
         Integer v = (Integer) seen.get(n);
         // The break leaves the iterator before seen is changed below, which avoids a
         // ConcurrentModificationException.
         if (v.equals(new Integer(0))) {
            seen.put(n, new Integer(1));
            done = false;
            break;
         }
      }

      if (done)
         return;
      HashMap h = (HashMap) mG.get(n);
      Set nbrset = h.keySet();
      Iterator nbrs = nbrset.iterator();
      while (nbrs.hasNext()) {
         Object nbr = nbrs.next();
         if (!seen.containsKey(nbr))
            seen.put(nbr, new Integer(0));
      }

      reachableList(seen);

   }

   /**
    * Prints each entry, then blocks until a byte is read from standard input.
    */
   private void debug(HashMap s) {
      Set se = s.keySet();
      Iterator e = se.iterator();
      try {
         while (e.hasNext()) {
            Object n = e.next();
            System.out.println(n.toString() + s.get(n));
         }
         System.in.read();
      } catch (Exception ex) {
      }

   }

}
