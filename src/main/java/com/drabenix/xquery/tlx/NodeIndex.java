package com.drabenix.xquery.tlx;

import com.drabenix.util.io.NativeReader;
import com.drabenix.util.io.NativeWriter;
import com.drabenix.xml.types.AbstractNodeId;
import com.drabenix.xml.types.NodeId;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.uniqueids.NodePosition;

import java.io.Reader;
import java.io.Writer;

/**
 * Ordered by m_index, with m_fraction breaking ties. Field, position and depth travel with the id
 * but take no part in ordering or equality.
 */
public class NodeIndex
    extends AbstractNodeId
{
    /** size of a NodeIndex when serialized to binary format */
    public static final int BINARY_SIZE = 14;

    /** 
     * size of a NodeIndex when serialized to java native format and
     * process-to-process.
     */
    public static final int NATIVE_SIZE = 12;

    /** the m_index for the empty context */
    public static final int EMPTY_VALUE = -1;

    /** 
     * the m_index for the infinite/max context.
     */
    public static final int MAX_VALUE = 0x7FFFFFFF;

    /** placeholder for the empty context */
    public static final NodeIndex EMPTY = new NodeIndex(EMPTY_VALUE);

    /** placeholder for a maximum node (IE current $x + 1) */
    public static final NodeIndex MAX = new NodeIndex(MAX_VALUE);

    /**  
     * The m_index portion of the identifier. The highest-order portion
     * of the unique id assigned to a document.
     */
    public int m_index;

    /**  
     * The fractional portion or second-level sort value of the identifier.
     * If a node is bumped above its peers (no room was left to inject),
     * it can have a fraction value to sort it in allong its peers even
     * though its node-value is greater than its peers.
     */
    public long m_fraction;

    /**  
      * A place to keep and move around a field reference.
      */
     public int m_field;

     /**  
      * A place to keep track of a stream location.
      */
     public int m_position;

    /**  
      * Keeps a reference of the node's depth in the document.
      */
    public int m_depth;


    /** 
     * Initialized for use or pooling.
     */
    public NodeIndex() {
        // Other fields default to zero, so a new index has m_index 0. That makes isRoot() true and
        // isEmpty() false until clear() is called.
        m_position = 0;
    }

    /** 
     * Initialized for use or pooling.
     * 
     * @param newIndex A value for the highest-order portion of
     *  the id.
     */
    public NodeIndex(final int newIndex)
    {
        m_index = newIndex;
        m_position = 0;
    }

    /** 
     * Creates a copy of another index.
     * 
     * @param other the index to copy.
     */
    public NodeIndex(final NodeIndex other)
    {
        m_index = other.m_index;
        m_fraction = other.m_fraction;
        m_field = other.m_field;
        m_position = other.m_position;
        m_depth = other.m_depth;
    }

    /**
     * Type method implementation. Indicates that
     * this is a TLX node index.
     */
    public final int getTypeId() {
        // This id is the first short written by write().
        return 1;
    }

    /**
     * Method implementation. Indicates the serialized
     * size of a TLX node index.
     */
    public final int getSerializedSize() {
        // Matches write(): type, field and depth as shorts, plus index and fraction as ints. With
        // two-byte shorts and four-byte ints that is 3×2 + 2×4 = 14.
        return BINARY_SIZE;
    }

    /**
     * @see UniqueId#isBefore(UniqueId)
     */
    public final boolean isBefore(final NodeId rhs) {
        assert(rhs != null):
            "NodeIndex::assume(): rhs is null.";
        assert(rhs instanceof NodeIndex):
            "NodeIndex::assume(): rhs is not a NodeIndex.";

        return isBefore((NodeIndex)rhs);
    }

    /**
     * @see UniqueId#isAfter(UniqueId)
     */
    public final boolean isAfter(final NodeId rhs) {
        assert(rhs != null):
            "NodeIndex::assume(): rhs is null.";
        assert(rhs instanceof NodeIndex):
            "NodeIndex::assume(): rhs is not a NodeIndex.";

        return isAfter((NodeIndex)rhs);
    }

    /**
     * @see UniqueId#isBeforeOrEqual(UniqueId)
     */
    public final boolean isBeforeOrEqual(final NodeId rhs) {
        assert(rhs != null):
            "NodeIndex::assume(): rhs is null.";
        assert(rhs instanceof NodeIndex):
            "NodeIndex::assume(): rhs is not a NodeIndex.";

        return isBeforeOrEqual((NodeIndex)rhs);
    }

    /**
     * @see UniqueId#isAfterOrEqual(UniqueId)
     */
    public final boolean isAfterOrEqual(final NodeId rhs) {
        assert(rhs != null):
            "NodeIndex::assume(): rhs is null.";
        assert(rhs instanceof NodeIndex):
            "NodeIndex::assume(): rhs is not a NodeIndex.";

        return isAfterOrEqual((NodeIndex)rhs);
    }

    /**
     * @see UniqueId#compareTo(Object)
     */
    public final int compareTo(final NodeId rhs) {
        assert(rhs != null):
            "NodeIndex::assume(): rhs is null.";
        assert(rhs instanceof NodeIndex):
            "NodeIndex::assume(): rhs is not a NodeIndex.";

        return compareTo((NodeIndex)rhs);
    }

    /**
     * @see AbstractNodeId#isEmpty()
     */
    public final boolean isEmpty() {
        // Only m_index is tested; any fraction is ignored.
        return m_index == EMPTY_VALUE;
    }

    public final boolean isMax() {
        // Unlike isInfinite(), this ignores the fraction.
        return m_index == MAX_VALUE;
    }

    public final boolean isRoot() {
        return m_index == 0;
    }

    /**
     * Assumes the values of another NodeIndex.
     */
    public final NodeId assume(final NodeId uniqueId) {
        assert(uniqueId != null):
            "NodeIndex::assume(): right is null.";
        assert(uniqueId instanceof NodeIndex):
            "NodeIndex::assume(): right is not a NodeIndex.";

        return assume((NodeIndex)uniqueId);
    }

    public final NodeId getPrevious() {
        // Steps by 1024 in m_index and returns a fresh index with fraction, field and depth at
        // zero. Int arithmetic wraps, so getNext() above MAX_VALUE - 1024 gives a negative index.
        return new NodeIndex(m_index - 1024);
    }

    public final NodeId getNext() {
        return new NodeIndex(m_index + 1024);
    }

    public final NodeId copy() {
        return new NodeIndex(this);
    }

    public final NodeId makeEmpty() {
        return assume(EMPTY);
    }

    public final void read(final Reader reader) {
        // Reads field, index, fraction and depth in that order; no type short is read, and
        // m_position keeps its value.
        m_field = NativeReader.readShort(reader);
        m_index = NativeReader.readInt(reader);
        // Read as unsigned into a long, so the fraction is never negative.
        m_fraction = NativeReader.readUnsignedInt(reader);
        m_depth = NativeReader.readShort(reader);
    }

    public final void write(final Writer writer) {
        //type must be part of the binary serial nodeIndex to implement
        //UnserializableUniqueId.
        NativeWriter.writeShort(getTypeId(), writer);
        NativeWriter.writeShort(m_field, writer);
        NativeWriter.writeInt(m_index, writer);
        NativeWriter.writeInt(m_fraction, writer);
        NativeWriter.writeShort(m_depth, writer);
    }



    /**
     *  The root m_index of the identifier.
     */
    public final int getIndex() {
        return m_index;
    }

    /**  
     * The fractional portion or second-level sort value of the identifier.
     * If a node is bumped above its peers (no room was left to inject),
     * it can have a fraction value to sort it in allong its peers even
     * though its node-value is greater than its peers.
     */
    public final long getFraction() {
        return m_fraction;
    }

    /**  
      * A field reference.
      */
    public final int getField() {
        return m_field;
    }

    /**  
      * Returns our index within a stream if we have a stream to manipulate.
      */
    public final int getPosition() {
        return m_position;
    }

    /**  
      * Returns our document depth.
      */
    public final int getDepth() {
        return m_depth;
    }



    /**  
     * @see UniqueId#equals(UniqueId)
     */
    public final boolean equals(final NodeIndex uniqueId) {
        return equals(this, uniqueId);
    }

    /**  
     * @see UniqueId#equals(UniqueId)
     */
    protected boolean equals(final UniqueId uniqueId) {
        assert (uniqueId != null):
            "NodeIndex::equals(): uniqueId is null.";
        assert ((uniqueId.getUniqueId()) instanceof NodeIndex):
            "NodeIndex::equals(): uniqueId is not a NodeIndex.";
        return equals((NodeIndex)uniqueId.getUniqueId());
    }

    /**  
     * @see UniqueId#compareTo(Object)
     */
    public final int compareTo(final NodeIndex uniqueId) {
        // Gives -1 when before, 0 when index and fraction match, otherwise 1. Field, position and
        // depth never affect the result.
        return
            isBefore(uniqueId) ? -1 :
            equals(uniqueId) ? 0 :
            1;
    }



    /**  
     * Sets the highest order index portion of the ID.
     * Clears any existing fractional value.
     *
     * @param newIndex the new index (may be negative).
     * @return this m_index
     */
    public final NodeIndex setIndex(final int newIndex) {
        // Clearing the fraction keeps an old tie-break value from reordering the new index.
        m_index = newIndex;
        m_fraction = 0;
        return this;
    }

    /**  
     * Sets the highest order index portion of the ID.
     * Sets the fractional portion of this ID.
     *
     * @param newIndex the new index (may be negative).
     * @param newFraction the new fraction (should be positive).
     * @return this m_index
     */
    public final NodeIndex setIndex(final int newIndex,
                                    final long newFraction)
    {
        m_index = newIndex;
        m_fraction = newFraction;
        return this;
    }

    /**  
     * Sets the fractional portion for the node-index id.
     *
     * @param newFraction the fraction value.
     * @return this m_index
     */
    public final NodeIndex setFraction(final long newFraction) {
        m_fraction = newFraction;
        return this;
    }

    /**  
      * Sets a field location on the index for transient
      * queue processing.
      */
     public final NodeIndex setField(final int newField) {
         m_field = newField;
         return this;
     }

     /**  
      * Sets an offset for transient data processing.
      */
     public final NodeIndex setPosition(final int newPosition) {
         m_position = newPosition;
         return this;
     }

     /**  
      * Sets this node's location in its document depth hierarchy.
      *
      * @param newDepth the depth of this node.
      * @return this index
      */
     public final NodeIndex setDepth(final int newDepth) {
         m_depth = newDepth;
         return this;
     }

    /**  
     * Increments the highest-order portion of the id.
     *
     * @return this incremented index
     */
    public final NodeIndex bump() {
        // m_index++ wraps at MAX_VALUE to Integer.MIN_VALUE. The fraction resets to 0, so 5.7
        // becomes 6.0.
        m_index++;
        m_fraction = 0;
        return this;
    }



    /**  
     * Copies the id values of another index.
     */
    public final NodeIndex assume(final NodeIndex toAssume) {
        assert (toAssume != null):
            "NodeIndex::assume(): toAssume is null.";

        // Assuming itself is a no-op.
        if (toAssume != this) {
            m_field = toAssume.m_field;
            m_index = toAssume.m_index;
            m_fraction = toAssume.m_fraction;
            m_position = toAssume.m_position;
            m_depth = toAssume.m_depth;
        }
        return this;
    }

    /**  
      * A convenience for assuming another unique id.
      * Only accepts ids backed by a NodeIndex.
      */
    public final NodeIndex assume(final UniqueId toAssume) {
        assert (toAssume != null):
            "NodeIndex::assume(): toAssume is null.";

        // With assertions off, a null argument throws NullPointerException, and an id not backed
        // by a NodeIndex throws ClassCastException.
        return assume((NodeIndex)toAssume.getUniqueId());
    }

    public final void read(final char[] chars, final int startIndex) {
        // The fraction starts two chars after the index, one int's width in 16-bit chars. Field
        // and depth are left unchanged and position resets to 0.
        m_index = NativeReader.readInt(chars, startIndex);
        m_fraction = NativeReader.readUnsignedInt(chars, startIndex + 2);
        m_position = 0;
    }

    public final void read(final byte[] bytes, final int startIndex) {
        // The fraction starts four bytes after the index. Field and depth are left unchanged and
        // position resets to 0.
        m_index = NativeReader.readInt(bytes, startIndex);
        m_fraction = NativeReader.readUnsignedInt(bytes, startIndex + 4);
        m_position = 0;
    }

    /**  
     * Clears the value back to empty.
     */
    public final NodeId clear() {
        // Copies every field from EMPTY, so m_index becomes -1 and field, position and depth
        // return to 0.
        assume(EMPTY);
        return this;
    }

    public final NodeIndex assumeMax() {
        assume(MAX);
        return this;
    }
    /**  
     * Does the m_index have a significant meaning. Can't have one if its
     * simply a placeholder.
     */
    public final boolean isNegative() {
        // True for any negative index, including EMPTY_VALUE.
        return m_index < 0;
    }



    /**  
     * @see UniqueId#isBefore(UniqueId)
     */
    public final boolean isBefore(final NodeIndex uniqueId) {
        return isBefore(this, uniqueId);
    }

    /**  
     * @see UniqueId#isAfter(UniqueId)
     */
    public final boolean isAfter(final NodeIndex uniqueId) {
        return isAfter(this, uniqueId);
    }

    /**  
     * @see UniqueId#isBeforeOrEqual(UniqueId)
     */
    public final boolean isBeforeOrEqual(final NodeIndex uniqueId) {
        return isBeforeOrEqual(this, uniqueId);
    }

    /**  
     * @see UniqueId#isAfterOrEqual(UniqueId)
     */
    public final boolean isAfterOrEqual(final NodeIndex uniqueId) {
        return isAfterOrEqual(this, uniqueId);
    }



    /**  
     * Is this index after or equal to the start index
     * and before the given limit?
     *
     * @return true if the index appears beteen the low
     *  and high indices.
     */
    public final boolean isInSpan(final NodeIndex lowIndex,
                                  final NodeIndex highIndex)
    {
        // Half-open span [low, high): an index equal to highIndex is outside.
        return isAfterOrEqual(lowIndex) && isBefore(highIndex);
    }



    public void release() {
        //do nothing during life
    }

    /**  
     * @see NodeIndex#equals(NodeIndex)
     */
    public static boolean equals(final NodeIndex left,
                                 final NodeIndex right)
    {
        return
            (left.m_index == right.m_index) &&
            (left.m_fraction == right.m_fraction);
    }

    /**  
     * @see NodeIndex#isBefore(NodeIndex)
     */
    public static boolean isBefore(final NodeIndex left,
                                   final NodeIndex right)
    {
        // The index decides and the fraction only breaks ties, so 5.3 is before 6.0 and after 5.1.
        return left.m_index == right.m_index ?
                left.m_fraction < right.m_fraction :
                left.m_index < right.m_index;
    }

    /**  
     * @see NodeIndex#isAfter(NodeIndex)
     */
    public static boolean isAfter(final NodeIndex left,
                                  final NodeIndex right)
    {
        return left.m_index == right.m_index ?
                left.m_fraction > right.m_fraction :
                left.m_index > right.m_index;
    }

    /**  
     * @see NodeIndex#isBeforeOrEqual(NodeIndex)
     */
    public static boolean isBeforeOrEqual(final NodeIndex left,
                                          final NodeIndex right)
    {
        return
            left.m_index == right.m_index ?
                left.m_fraction <= right.m_fraction :
                left.m_index <= right.m_index;
    }

    /**  
     * @see NodeIndex#isAfterOrEqual(NodeIndex)
     */
    public static boolean isAfterOrEqual(final NodeIndex left,
                                         final NodeIndex right)
    {
        return
            left.m_index == right.m_index ?
                left.m_fraction >= right.m_fraction :
                left.m_index >= right.m_index;
    }



    /**  
     * @see Object#toString()
     */
    public final String toString() {
        return
            new StringBuilder()
                .append("field(").append(m_field).append(")")
                .append("index(").append(m_index).append(".")
                    .append(m_fraction).append(")")
                .append("pos(")
                    .append((Object) NodePosition.NAMES[m_position]).append(")")
                .append("depth(").append(m_depth).append(")")
                .toString();
    }

    public final String toString(final boolean forLogging) {
        return
            forLogging ?
            toString() :
            "F(" + m_field + ")ID(" + m_index + "." + m_fraction + ")";
    }



    /**  
     * Is this id the maximum id.
     */
    public final boolean isInfinite() {
        // Needs a fraction of 0 as well: MAX_VALUE with fraction 2 satisfies isMax() but is not
        // infinite.
        return equals(MAX);
    }

    /**  
     * Asks the appropriate access object to increment
     * this id.
     */
    public final void increment(final DataModel accessModel) {
        // The data model decides how the id advances; this object holds no increment rule of its
        // own.
        accessModel.increment(this);
    }
}
