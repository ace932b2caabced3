package com.drabenix.server.xquery.update;

/**
 * Builds the 16-bit flag words for node level add/delete/lock stream commands.
 * The low bits hold the opcode, the remaining bits hold the command flags.
 */
public class NodeLevelBitFieldHandler
{
    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    public static NodeLevelBitFieldHandler getInstance()
    {
        return INSTANCE; // get the singleton
    }

    /**
     * opcode(s) for AddNode
     */

    // stream markers
    public static final int AP_STREAM_MARKERS_ADDS = 0x53444441;
    // base node level stream subcommand markers
    public static final int AP_STREAM_MARKERS_ADD = 0x41444441; // marker for ADD
    public static final int AP_STREAM_MARKERS_DEL = 0x454C4544; // marker for DEL
    public static final int AP_STREAM_MARKERS_LOCK = 0x4B434F4C; // marker for LOCK

    
    // opcode for reserve bytes
    public static final int NO_RESERVED = 0;
    // we need add opcode value to indicate adding node 
    public static final int XML_STREAM_OPCODE_ADD = 0; // no barrier for add
    
    // we need add flags to indicate add-node behavior
    /**
     * turn on bit 8 of the flag word.
     */
    public static final int DO_LOCK_NODE_TURNON = 0x100;
    public static final int ADD_RESERVED_MASK = 0x7E0; // add flags for future reserve
    
    // add location flags
    public static final int ADD_LOCATION_MASK = 0xF800;
    // 11111000 00000000 keep in 5 upper bits
    public static final int LOCATION_BEFORE = 0; //00
    /**
     * Location codes fill bits 11 and 12 of the location mask. Bits 13 to 15 are left for larger
     * values.
     */
    public static final int LOCATION_AFTER = 0x0800; //01
    public static final int LOCATION_ASFIRST = 0x1000; //10
    public static final int LOCATION_ASLAST = 0x1800; //11
    
    /**
     * opcode(s) for DeleteNode
     */
    
    // opcode for bytes
    public static final int XML_STREAM_OPCODE_DELETE = 1;
    
    // enum will help to set opcode flags for documentation and readability 
    public static enum DelOpcodeEnum
    {
        // skip deleting the referenced node    & descendants too
        SKIP_CONTEXT(),
        // include delete for the referenced node & descendants too
        INCLUDE_CONTEXT(), 
        // match semantic for lock-node
        LOCK_CONTEXT();
    }
    
    // only skip option for del node
    public static final int SKIP_CONTEXT_NODE = 0x10;
    // lock and skip for del node
    public static final int SKIP_BUT_LOCK_CONTEXT_NODE = 0x30;
    
    // del flags
    public static final int IGNORE_COUNT_ON_FAILURE = 0x200;
    // del reserved field
    public static final int DEL_RESERVED_MASK = 0x1FF;
    
    /**
     * opcode(s) for LockNode
     */
    
    // opcode for bytes
    public static final int XML_STREAM_OPCODE_LOCK = 2;
    // lock flags reserve
    public static final int LOCK_FLAGS_RESERVE = 0xFFF0;
    
    /**
     * Builds the flag word for an add-node command
     * 
     * @param   turnLockOn - whether the lock bit is set
     * @param   reserved -  optional bits (not defined yet but kept for future)
     * @param   location - a set of markers for location (before/as first/after/as last)
     * 
     * @return  short - the flag word
     * 
     */
        
    public short addNode(boolean turnLockOn, int reserved, int location)
    {
        // The add opcode is 0, so bits 0 to 4 stay clear.
        int firstByte = 0x0000;

        // When the flag is false, OR-ing firstByte into itself leaves it unchanged.
        firstByte |= turnLockOn? DO_LOCK_NODE_TURNON : firstByte; // set lock bit 8 to 1(one)
        
        firstByte|= ADD_RESERVED_MASK & reserved;
        
        firstByte |=ADD_LOCATION_MASK & location;

        // Only the low 16 bits are kept. A location value with bit 15 set yields a negative short,
        // e.g. 0x8000 becomes -32768.
        return (short)firstByte;
    }
    
    /**
     * Builds the flag word for a delete-node command
     * 
     * @param   delflag - a set of markers for deleting node (skip vs. delete vs. lock)
     * @param   ignoreCountOnFailure - by default will count
     * @param   reserved - optional reserved bits
     * 
     * @return  short - the flag word
     * 
     */
        
    public short deleteNode(DelOpcodeEnum delflag, boolean ignoreCountOnFailure, int reserved)
    {
        // Opcode 1 sits in bit 0. The delete flags below are OR-ed on top of it.
        int firstByte =  XML_STREAM_OPCODE_DELETE;
        
        // delflags setters.
        switch (delflag)
        {
            case LOCK_CONTEXT:             
                // 0x30 sets bit 5 as well as the skip bit 4.
                firstByte |= SKIP_BUT_LOCK_CONTEXT_NODE;
                break;
            case SKIP_CONTEXT:
                firstByte |= SKIP_CONTEXT_NODE;
                break;
            case INCLUDE_CONTEXT: 
                // do nothing.
                break;
            // Never reached with the three enum values. A null delflag throws NullPointerException
            // at the switch.
            default:
                break;
        }
        
        // For example, SKIP_CONTEXT with ignoreCountOnFailure gives 1 | 0x10 | 0x200 = 0x211.
        firstByte |= ignoreCountOnFailure? IGNORE_COUNT_ON_FAILURE : firstByte; // set ignore count bit (9) to 1(one)
        
        firstByte|= DEL_RESERVED_MASK & reserved; // set reserved field

        return (short)firstByte;
    }

    /**
     * Builds the flag word for a lock-node command
     * 
     * @param   reserved - optional reserved lock flags
     * 
     * @return  short - the flag word
     * 
     */
        
    public short lockNode(int reserved)
    {
        int firstByte = XML_STREAM_OPCODE_LOCK; // set lock opcode
        
        // The mask keeps bits 0 to 3 for the opcode. Reserved 0xFFFF gives 0xFFF2, which is the
        // short -14.
        firstByte |= LOCK_FLAGS_RESERVE & reserved; // set reserved field
        
        return (short)firstByte;
    }
    
    // singleton instance
    private static final NodeLevelBitFieldHandler INSTANCE = 
        new NodeLevelBitFieldHandler();
}
