/*
 * Stores a set of access flags as one int, with each flag on its own bit so that any mix can be
 * joined by bitwise OR. The constructors build that int from a single value or from an array of
 * flags. The query methods test single bits or arrays of flags. getPermissions splits the int back
 * into one int per set flag, and toString names the four data-access flags that are set.
 */
package com.drabenix.server.security;

/**
 * class Permission
 */
public class Permission {

    //
    // Fields
    //

    // These cannot overlap but they can be combined by bitwise OR
    public static final int READ = 1;
    public static final int INSERT = 2;
    public static final int DELETE = 4;
    public static final int UPDATE = 8;
    public static final int NORMAL = 16;
    public static final int READ_ONLY = 32;
    public static final int ADMIN_LOCK = 64;
  
    public static final String READ_STRING = "Read";
    public static final String DELETE_STRING = "Delete";
    public static final String INSERT_STRING = "Insert";
    public static final String UPDATE_STRING = "Update";
  
    /**
     * Must match the number of single-bit flags above (bits 0 to 6), because getPermissions looks
     * at only this many low bits; a higher flag would be left out of its result.
     */
    private static final int NUM_PERMISSIONS = 7;
  
    /**
     * Any int is accepted without checks, so bits beyond the declared flags are kept and returned
     * by getOrPermission.
     */
    private int m_orPermissionI;
  
    //
    // Constructors
    //
    public Permission(int p_orPermissionI)
    {
      m_orPermissionI = p_orPermissionI;
    }
  
    public Permission(int[] p_aPermission)
    {
      m_orPermissionI = 0;
  
      // An empty array gives 0, and a repeated flag has no extra effect; for example {READ,
      // UPDATE} gives 1 | 8 = 9.
      for( int i = 0; i < p_aPermission.length; i++ )
        m_orPermissionI = m_orPermissionI | p_aPermission[i];
    }
  
    //
    // Methods
    //
  
    public boolean canRead()
    {
      return ( m_orPermissionI & READ ) != 0; 
    }
    public boolean canDelete()
    {
      return ( m_orPermissionI & DELETE ) != 0; 
    }
    public boolean canInsert()
    {
      return ( m_orPermissionI & INSERT ) != 0;
    }
    public boolean canUpdate()
    {
      return ( m_orPermissionI & UPDATE ) != 0;
    }
  
    /**
     * The first pass counts the set low bits so that the second pass can fill an array of exactly
     * that size; for example 9 (binary 1001) gives count 2 and then {1, 8}.
     */
    public int[] getPermissions()
    {
      int count = 0;
      int temp = m_orPermissionI;
      for( int i = 0; i < NUM_PERMISSIONS; i++ )
      {
        if( ( temp & 1 ) != 0 )
          count++;
        temp = temp >> 1;
      }
      
      temp = m_orPermissionI;
      int[] permissions = new int[count];
      count = 0;
      // The count bound stops the loop once the array is full, so an int with only low bits set
      // ends early.
      for( int i = 0; i < NUM_PERMISSIONS && count < permissions.length ; i++ )
      {
        if( ( temp & 1 ) != 0 )
          permissions[count++] = 1 << i;
        temp = temp >> 1;
      }
      
      return permissions;
    }
  
    public int getOrPermission()
    {
      return m_orPermissionI;
    }  
  
    /**
     * Each array element only has to share at least one bit with the held flags, so an element
     * READ | UPDATE passes if either is held; an empty array returns true.
     */
    public boolean hasAllPermissions( int[] p_aPermissions )
    {
      boolean result = true;
      for( int i = 0; i < p_aPermissions.length && result; i ++)
      {
        result = (p_aPermissions[i] & m_orPermissionI) != 0;
      }
      return result;
    }   
  
    /**
     * An empty array returns false.
     */
    public boolean hasAnyPermissions( int[] p_aPermissions )
    {
      boolean result = false;
      for( int i = 0; i < p_aPermissions.length && !result; i ++ )
      {
        result = (p_aPermissions[i] & m_orPermissionI) != 0;
      }
      return result;
    }
  
    public boolean isReadOnly()
    {
      return (m_orPermissionI & READ_ONLY) != 0;
    }
  
    public boolean isAdminLocked()
    {
      return (m_orPermissionI & ADMIN_LOCK) != 0;
    }
  
    /**
     * Set names are joined by single spaces in the fixed order Read, Delete, Insert, Update; for
     * example 9 gives "Read Update", and a value with none of these four bits gives "".
     */
    public String toString()
    {
      StringBuffer sbPermissions = new StringBuffer();
      boolean commaNeeded = false;
  
      if( canRead() )
      {
        if ( true == commaNeeded )
          sbPermissions.append(" ");
        else
          commaNeeded = true;
        sbPermissions.append(READ_STRING);
      }
  
      if( canDelete() )
      {
        if ( true == commaNeeded )
          sbPermissions.append(" ");
        else
          commaNeeded = true;
        sbPermissions.append(DELETE_STRING);
      }
  
      if( canInsert() )
      {
        if ( true == commaNeeded )
          sbPermissions.append(" ");
        else
          commaNeeded = true;
        sbPermissions.append(INSERT_STRING);
      }
  
      if( canUpdate() )
      {
        if ( true == commaNeeded )
          sbPermissions.append(" ");
        else
          commaNeeded = false;
        sbPermissions.append(UPDATE_STRING);
      }
  
      return sbPermissions.toString();
    }
}
