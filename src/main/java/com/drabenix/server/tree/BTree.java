package com.drabenix.server.tree;

import com.drabenix.error.jmsadapter.EntryInsertException;
import com.drabenix.error.jmsadapter.EntryRemoveException;
import com.drabenix.error.jmsadapter.EntrySearchException;
import com.drabenix.error.jmsadapter.InvalidKeyException;
import com.drabenix.server.tree.key.Comparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BTree
{
   private static final int LEAF_HEIGHT = 0; // leaf-nodes' height
   private static final int DEFAULT_MAX_ENTRIES = 4;
   private int m_maxEntries;
   private Node m_root;
   private int m_height = 0;
   private long m_leafCount;

   public BTree(int maxEntries)
   {
      // Requested sizes below 4 become 4 and odd sizes are rounded up, so m_maxEntries is always
      // even and at least 4 (5 becomes 6, 7 becomes 8), and a full node splits into two equal
      // halves.
      if (maxEntries < DEFAULT_MAX_ENTRIES) {
         m_maxEntries = DEFAULT_MAX_ENTRIES;
      }
      else {
         m_maxEntries = maxEntries % 2 == 0 ? maxEntries : maxEntries + 1;
      }

      m_root = new Node(m_maxEntries, LEAF_HEIGHT, null);
      m_leafCount = 0;
   }

   /**
    * Returns null when no leaf holds an equal key; a null key surfaces as EntrySearchException
    * wrapping the InvalidKeyException.
    */
   public synchronized PersistentRecord search(Comparator key) throws EntrySearchException
   {
      try {
         return search(m_root, key, m_height);
      }
      catch (InvalidKeyException ike) {
         throw new EntrySearchException(ike);
      }
   }

   public synchronized void insert(PersistentRecord record) throws EntryInsertException
   {
      try {
         insert(m_root, record, m_height);
         m_leafCount++;
      }
      catch (InvalidKeyException ike) {
         throw new EntryInsertException(ike);
      }
   }

   public synchronized boolean remove(Comparator key) throws EntryRemoveException
   {
      try {
         boolean result = remove(m_root, key, m_height);
         if (result) {
            m_leafCount--;
         }
         return result;
      }
      catch (InvalidKeyException ike) {
         throw new EntryRemoveException(ike);
      }
   }

   /**
    * The list is filled while the lock is held, so later inserts or removes do not change which
    * entries the returned iterator yields.
    */
   public synchronized Iterator iterator()
   {
      List<Entry> leafNodes = new ArrayList<Entry>();
      iterator(m_root, m_height, leafNodes);
      System.out.println("number of leaves = " + leafNodes.size());
      return leafNodes.iterator();
   }

   /**
    * Counts records (incremented per insert, decremented per successful remove), not leaf nodes.
    */
   public synchronized long leavesCount()
   {
      return m_leafCount;
   }

   /**
    * Null or empty keys give null rather than an empty array; a key with no match leaves a null
    * slot at its index.
    */
   public synchronized PersistentRecord[] getRecords(Comparator[] keys) throws EntrySearchException, InvalidKeyException
   {
      PersistentRecord[] records = null;
      if (keys != null && keys.length > 0) {
         records = new PersistentRecord[keys.length];
         for (int i = 0; i < keys.length; i++) {
            records[i] = search(keys[i]);
         }
      }
      return records;
   }

   /**
    * Descends one level per loop pass from the given height down to LEAF_HEIGHT; only the leaf
    * pass sets the result.
    */
   private PersistentRecord search(Node node, Comparator key, int height) throws EntrySearchException, InvalidKeyException
   {
      PersistentRecord result = null;
      keyValidation(key);
      Node tmp = node;

      try {
         for (int height2 = height; height2 >= 0; height2--) {
            if (height2 > LEAF_HEIGHT) {
               tmp = next(key, tmp);
            }
            else {
               int pos = searchPostionOnLeafNode(key, tmp);
               result = pos != -1 ? tmp.m_entries[pos].m_record : null;
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         EntrySearchException ese = new EntrySearchException(e);
         ese.setArguments(key.toString());
         throw ese;
      }

      return result;
   }

   private void insert(Node root, PersistentRecord record, int height) throws EntryInsertException, InvalidKeyException
   {

   }

   /**
    * Splits a full node, moving its upper half of entries into a new node that is linked into the parent (or into a
    * new root if the node had no parent).
    * @return the old parent that received the new entry, or null if no parent was updated
    */
   private Node split(Node node) throws InvalidKeyException
   {
      Node result = null;

      /**
       * minimum=m_maxEntries / 2
       * if max = 4 , minimum will be 2
       * if max = 5 , minimum will be 2
       * if max = 6 , minimum will be 3
       */

      int minEntries = minimumEntries();
      if (node.m_count == m_maxEntries) {
         Node oldParent = node.m_parentNode;
         // The new node starts with its count already set to minEntries because it is filled with
         // exactly that many entries just below; with m_maxEntries 6, entries 3 to 5 move to slots
         // 0 to 2.
         Node newNode = new Node(m_maxEntries, minEntries, node.m_parentNode); // second parameter is used as the current count here
         node.m_count = minEntries;

         for (int i = 0; i < minEntries; i++) {
            newNode.m_entries[i] = node.m_entries[minEntries + i];
            node.m_entries[minEntries + i] = null; // set null for GC if new node should not have this entry anymore.
         }

         /**
          * Add a new parent node, as the old parent node is null
          * Add two entries, each pointing to two nodes respectively, one is our original node (lo), the second newly created one (hi)
          * this is because the node we start parsing is our root, because we do have the m_parentNode field, we need to add a new node
          * as root, the previous root will a direct child of the new root (the new one points to the old root).!
          */
         if (oldParent == null) {
            // The new root holds the first key of each half, so next() sends keys below newNode's
            // first key to the old node.
            Node parentNode = new Node(m_maxEntries, 2, null); // two nodes to link: lo and hi
            parentNode.m_entries[0] = new Entry(node.m_entries[0].m_key, node);
            parentNode.m_entries[1] = new Entry(newNode.m_entries[0].m_key, newNode);
            m_root = parentNode;
            // Splitting the root is the only place the tree grows taller.
            m_height++;
            node.m_parentNode = parentNode;
            newNode.m_parentNode = parentNode;
         }

         /** Insert entry into previous parent node, and the best position for it */
         else {
            // The separator goes after any equal key already in the parent; the returned parent
            // now has one more entry and may have reached m_maxEntries.
            int pos = matchPostion(newNode.m_entries[0].m_key, oldParent);
            grow(pos, oldParent);
            oldParent.m_entries[pos] = new Entry(newNode.m_entries[0].m_key, newNode);
            oldParent.m_count++;
            result = oldParent;
         }

         /**Update children that point to new parent.*/
         adjustParentReference(newNode);

      }

      return result;
   }

   /**
    * Re-points every child of node1 at node2's parent; with node2 being a child of the receiving
    * node, that makes node1's children belong to the receiving node.
    */
   private void adjustNeighborParentReference(Node node1, Node node2)
   {
      if (node1 != null && node2 != null) {
         Node parent2 = node2.m_parentNode;
         for (int j = 0; j < node1.m_count; j++) {
            Node neighborNode = node1.m_entries[j].m_nextNode;
            if (neighborNode != null) {
               neighborNode.m_parentNode = parent2;
            }
         }
      }
   }

   private void adjustParentReference(Node parent)
   {
      for (int i = 0; i < parent.m_count; i++) {
         Node nextNode = parent.m_entries[i].m_nextNode;
         if (nextNode != null) {
            nextNode.m_parentNode = parent;
         }
      }
   }

   private boolean remove(Node curNode, Comparator key, int height) throws EntryRemoveException, InvalidKeyException
   {
      boolean result = false;
      keyValidation(key);

      Node node = curNode;
      try {
         for (int i = height; i >= 0; i--) {
            if (i == LEAF_HEIGHT) // leaf level
            {
               int pos = searchPostionOnLeafNode(key, node);
               if (pos != -1) {
                  shrink(pos, node);
                  node.m_count--;
                  result = true;
               }

               // When the tree has just become empty there are no ancestors or siblings to fix.
               if (result && !isEmpty()) {
                  if (pos == 0) {
                     // Only removing the first entry changes the key the parent uses for this
                     // leaf.
                     fixParentAfterEntryRemove(key, node);
                  }

                  // A leaf emptied to zero is not merged: its count can only reach zero from slot
                  // 0, so fixParentAfterEntryRemove has already dropped it from its parent.
                  node = node.m_count > 0 && node.m_count < minimumEntries() ? merge(node) : null;
               }

               // Runs after every leaf pass so a root left with a single child is replaced by that
               // child and the height drops.
               prune();
            }
            else {
               node = next(key, node);
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         EntryRemoveException ere = new EntryRemoveException(e);
         ere.setArguments(key.toString());
         throw ere;
      }

      return result;
   }

   /**
    * Updates the keys of the ancestors after the first entry of a node was removed; walks up while the changed entry is
    * the first one of its parent.
    */

   private void fixParentAfterEntryRemove(Comparator key, Node node) throws InvalidKeyException
   {
      Node childNode = node;
      Node currentNode = childNode.m_parentNode;
      int foundPos = 0;
      // Climbs only while the changed slot is 0, since only then does the ancestor's own first key
      // change as well.
      while (foundPos == 0 && currentNode != null) {
         for (int pos = 0; pos < currentNode.m_count; pos++) {
            // Picks the slot that covers key with the same rule as next().
            if (pos + 1 == currentNode.m_count || key.lessThan(currentNode.m_entries[pos + 1].m_key)) {
               // An emptied child loses its slot in the parent; otherwise the slot takes the
               // child's new first key.
               if (childNode.m_count == 0) {
                  shrink(pos, currentNode);
                  currentNode.m_count--;
               }
               else {
                  currentNode.m_entries[pos] = new Entry(childNode.m_entries[0].m_key, childNode);
               }
               foundPos = pos;
               break;
            }
         }
         childNode = currentNode;
         currentNode = currentNode.m_parentNode;
      }
   }

   private Node merge(Node node) throws InvalidKeyException
   {
      Node result = null;

      if (node.m_count < minimumEntries()) {
         if (node.m_parentNode == null) {
            prune();
         }
         else {
            Comparator key = node.m_entries[0].m_key;
            int pos = findMergePosition(node.m_parentNode, key);
            Node neighbor;
            boolean mergeRight;
            // A node in slot 0 has no left sibling, so it pairs with the right one; a parent with
            // a single child has no sibling and nothing is done.
            if (pos == 0) {
               if (node.m_parentNode.m_count <= 1) {
                  return null;
               }
               // Pre-increment makes pos the neighbor's slot, which absorbSibling removes when it
               // merges fully.
               neighbor = node.m_parentNode.m_entries[++pos].m_nextNode;
               mergeRight = true;
            }
            else {
               neighbor = node.m_parentNode.m_entries[pos == node.m_parentNode.m_count ? pos - 2 : pos - 1].m_nextNode;
               mergeRight = false;
            }

            result = doMerge(node, neighbor, mergeRight, pos);
         }
      }

      return result;
   }

   private void prune()
   {
      if (m_root.m_count == 1 && m_root.m_entries[0].m_nextNode != null) {
         m_root = m_root.m_entries[0].m_nextNode;
         m_root.m_parentNode = null;
         m_height--;
      }
      else if (isEmpty()) {
         // the entire B tree is empty (m_count = 0)
         m_height = 0;
         m_root.m_parentNode = null;
      }
   }

   private Node doMerge(Node node, Node neighbor, boolean mergeRight, int pos)
   {
      Node parent = node.m_parentNode;

      // A neighbor above the minimum can spare an entry; at the minimum a full merge always fits,
      // since (min - 1) + min = m_maxEntries - 1, e.g. 2 + 3 = 5 for a maximum of 6.
      if (neighbor.m_count > minimumEntries()) {
         if (mergeRight) {
            parent = absorbSibling(parent, node, neighbor, false, pos);
         }
         else if (neighbor.m_count + node.m_count < m_maxEntries) {
            parent = mergeFromCurrentNode(parent, node, neighbor, pos);
         }
         else {
            // Borrowing takes the left neighbor's largest entry, so it belongs at the front of node.
            grow(0, node);
            node.m_entries[0] = neighbor.m_entries[--neighbor.m_count];
            neighbor.m_entries[neighbor.m_count] = null;
            node.m_count++;
            // node sits in the slot after the neighbor's (see merge for how the neighbor is picked).
            parent.m_entries[pos == parent.m_count ? pos - 1 : pos] = new Entry(node.m_entries[0].m_key, node);
         }
      }
      else {
         if (mergeRight) {
            parent = absorbSibling(parent, node, neighbor, true, pos);
         }
         else {
            parent = mergeFromCurrentNode(parent, node, neighbor, pos);
         }
      }

      return parent;
   }

   private Node mergeFromCurrentNode(Node parent, Node node, Node neighbor, int pos)
   {
      // Children must be re-parented before node's entries are appended to the left neighbor;
      // afterwards node's slot at pos is removed from the parent.
      adjustNeighborParentReference(node, neighbor.m_entries[0].m_nextNode);
      mergeNode(neighbor, node);
      shrink(pos, parent);
      parent.m_count--;
      // Clears the slot vacated by the shift so the parent keeps no stale reference past m_count.
      parent.m_entries[parent.m_count] = null;
      return parent;
   }

   /**
    * @param parent
    *           : common parent of node and neighbor
    * @param node
    *           : target node
    * @param neighbor
    *           : source node
    * @param mergeRight
    *           : true to move all entries of neighbor into node, false to borrow only the first entry of neighbor
    * @param pos
    *           : slot position of the neighbor in the parent node
    */
   private Node absorbSibling(Node parent, Node node, Node neighbor, boolean mergeRight, int pos)
   {
      Node result = null;

      if (mergeRight) {
         adjustNeighborParentReference(neighbor, node.m_entries[0].m_nextNode);
         mergeNode(node, neighbor);
         shrink(pos, parent);
         parent.m_count--;
         parent.m_entries[parent.m_count] = null;
         // neighbor is no longer referenced by the parent after its slot was removed.
         neighbor.m_parentNode = parent;

         result = parent;
      }
      else if (!mergeable(parent)) {
         // Borrowing takes the right neighbor's smallest entry, so it belongs at the end of node.
         node.m_entries[node.m_count++] = neighbor.m_entries[0];
         shrink(0, neighbor);
         // Slot 1 is the neighbor's slot because the right neighbor is only used when node is in
         // slot 0; the parent key must follow the neighbor's new first key.
         parent.m_entries[1] = new Entry(neighbor.m_entries[0].m_key, neighbor);
         // shrink runs before the count drops, so it clears the neighbor's last used slot.
         neighbor.m_count--;

         result = parent;
      }

      return result;
   }

   private boolean mergeable(Node parent)
   {
      boolean result = false;
      Node node1 = parent.m_entries[0].m_nextNode;
      if (node1 != null) {
         Node node2 = parent.m_entries[1].m_nextNode;
         if (node1.m_count + node2.m_count < m_maxEntries) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Returns 0 for keys below the first separator, otherwise the slot whose key equals key, or
    * m_count when none matches.
    */
   private int findMergePosition(Node parent, Comparator key) throws InvalidKeyException
   {
      int i = 0;

      if (!key.lessThan(parent.m_entries[0].m_key)) {
         // do actual comparison only when condition at start is true
         while (i < parent.m_count) {
            if (key.isEqual(parent.m_entries[i].m_key)) {
               break;
            }
            i++;
         }
      }

      return i;
   }

   private void mergeNode(Node target, Node source)
   {
      assert (target.m_count + source.m_count <= m_maxEntries);

      for (int i = 0; i < source.m_count; i++) {
         target.m_entries[target.m_count++] = source.m_entries[i];
      }
   }

   /**
    * Returns the child node of parent whose key range contains the given key.
    */
   private Node next(Comparator key, Node parent) throws InvalidKeyException // parent is root node at first when invoked by search() or remove();
   {
      Node node = null;

      for (int i = 0; i < parent.m_count; i++) {
         // Keys below the first separator also go to the first child; the last child takes every
         // key from its separator up. Returns null only for a node with no entries.
         if (i + 1 == parent.m_count || key.lessThan(parent.m_entries[i + 1].m_key)) {
            node = parent.m_entries[i].m_nextNode;
            break;
         }
      }

      return node;
   }

   /**
    * Finds the position in the parent node where a new entry with the given key belongs.
    */
   private int matchPostion(Comparator key, Node parent) throws InvalidKeyException
   {
      int pos = 0;
      // Equal keys sort after existing ones: for keys 10, 20, 30 and key 20 the result is 2.
      while (pos < parent.m_count) {
         if (key.lessThan(parent.m_entries[pos].m_key)) {
            break;
         }
         pos++;
      }
      return pos;
   }

   private int searchPostionOnLeafNode(Comparator key, Node node) throws InvalidKeyException
   {
      int result = -1;
      int lo = 0;
      int hi = node.m_count;
      // Binary search over the half-open range [lo, hi) of sorted entries; returns -1 when absent.
      // With 5 entries the first probe is slot 2.
      while (lo < hi) {
         int mid = (hi + lo) >> 1;
         Entry e = node.m_entries[mid];
         if (key.isEqual(e.m_key)) {
            result = mid;
            break;
         }
         if (key.lessThan(e.m_key)) {
            hi = mid;
         }
         else {
            lo = mid + 1;
         }
      }
      return result;
   }

   /** Shifts the entries from pos one slot to the right to make room for a new entry */
   private void grow(int pos, Node node)
   {
      // Does not change m_count; the caller writes the new entry at pos and increments the count.
      for (int i = node.m_count; i > pos; i--) {
         node.m_entries[i] = node.m_entries[i - 1];
      }
   }

   private void shrink(int pos, Node node)
   {
      // Callers decrement m_count after this call.
      for (int i = pos; i < node.m_count - 1; i++) {
         node.m_entries[i] = node.m_entries[i + 1];
      }
      node.m_entries[node.m_count - 1] = null;

      // (m_count - 1) node entry is cleared above
   }

   private void iterator(Node node, int height, List leafNodes)
   {
      if (height == LEAF_HEIGHT) {
         assert (node != null);
         for (int i = 0; i < node.m_count; i++) {
            leafNodes.add(node.m_entries[i]);
         }
      }
      else {
         for (int i = 0; i < node.m_count; i++) {
            iterator(node.m_entries[i].m_nextNode, height - 1, leafNodes);
         }
      }
   }

   /**
    * Display B tree structure
    */
   public synchronized void display()
   {
      Iterator it = iterator();
      int count = 0;
      while (it.hasNext()) {
         System.out.print(((Entry) it.next()).m_record.getKey());
         // Breaks the line after every m_maxEntries keys, regardless of which leaf node they came
         // from.
         if (++count % m_maxEntries == 0) {
            System.out.println();
         }
         else {
            System.out.print(" | ");
         }
      }
      System.out.println();
   }

   public synchronized void debug()
   {
      System.out.println("TREE HEIGHT = " + m_height);
      List[] nodes = new List[m_height + 1]; // zero start
      for (int i = 0; i <= m_height; i++) {
         nodes[i] = new ArrayList();
      }

      debug(m_root, m_height, nodes);
      for (int i = m_height; i >= 0; i--) {
         Iterator it = nodes[i].iterator();
         while (it.hasNext()) {
            System.out.print(((Entry) it.next()).m_key + " | ");
         }
         System.out.println();
      }
   }

   private void debug(Node node, int height, List[] nodes)
   {
      if (height == LEAF_HEIGHT) {
         assert (node != null);
         for (int i = 0; i < node.m_count; i++) {
            nodes[0].add(node.m_entries[i]);
         }
      }
      else {
         for (int i = 0; i < node.m_count; i++) {
            nodes[height].add(node.m_entries[i]);
         }
         for (int i = 0; i < node.m_count; i++) {
            debug(node.m_entries[i].m_nextNode, height - 1, nodes);
         }
      }

   }

   class Node
   {
      int m_count;
      Node m_parentNode;
      Entry[] m_entries;

      /**
       * count is the number of entries in use; split passes a non-zero count for a node it fills
       * right away.
       */
      Node(int size, int count, Node parentNode)
      {
         m_entries = new Entry[size];
         m_count = count;
         m_parentNode = parentNode;
      }

      void debug()
      {
         System.out.print(this + ":[ ");
         for (int i = 0; i < m_count; i++) {
            System.out.print(m_entries[i].m_key + " , ");
         }
         System.out.println("]");
      }
   }

   /**
    * Leaf entries carry a record and no child; inner entries carry a child node and no record.
    */
   class Entry
   {
      Comparator m_key;
      PersistentRecord m_record;
      Node m_nextNode;

      Entry(Comparator key, PersistentRecord record)
      {
         this(key, record, null);
      }

      Entry(Comparator key, Node node)
      {
         this(key, null, node);
      }

      Entry(Comparator key, PersistentRecord record, Node node)
      {
         m_key = key;
         m_record = record;
         m_nextNode = node;
      }
   }

   private void keyValidation(Comparator key) throws InvalidKeyException
   {
      if (key == null) {
         InvalidKeyException ike = new InvalidKeyException();
         ike.setArguments("Null key given");
         throw ike;
      }

   }

   private boolean isEmpty()
   {
      return m_root.m_count == 0;
   }

   private int minimumEntries()
   {
      // Half of the always even m_maxEntries, e.g. 6 gives 3.
      return m_maxEntries >> 1;
   }
}
