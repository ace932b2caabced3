package com.drabenix.server.session;

/**
 * Defines a number of typesafe enumerations for different
 * session state types.  The state of an existing Session
 * object may be modified to allow it to participate in
 * a different context within the framework during it's
 * execution.
 *
 *
 */
public class SessionStateType
{

/*
=============================================================
Session state type list
=============================================================
*/
   /**
    * A single nomal user instance that represents
    * non-privledged accessor.
    */
   public static final SessionStateType NORMAL_USER
                                                 = new SessionStateType( "NORMAL_USER" );
   /**
    * A single admin user.that represents a
    * privledged accessor.
    */
   public static final SessionStateType ADMIN_USER
                                                 = new SessionStateType( "ADMIN_USER" );
   /**
    * A single anonymous user.that represents an
    * unknown user who is not allowed access to
    * most database functions.
    */
   public static final SessionStateType ANONYMOUS_USER
                                                 = new SessionStateType( "ANONYMOUS_USER" );
   /**
    * A single system-level user.that represents an
    * internal server call that needs access to session
    * state and server wide callbacks.  This user is excluded
    * from the standard logged-in user timeout list.
    */
   public static final SessionStateType SYSTEM_USER
                                                 = new SessionStateType( "SYSTEM_USER" );
   /**
    * A single system-level user.that represents an
    * internal server call that needs access to session
    * state and server wide callbacks in order to do replication
    * actions.  This user state should not be used to do standard processing,
    * instead its only used in replication mode so the session can participate
    * in session-object reassignmnet.  This user is excluded
    * from the standard logged-in user timeout list.
    */
   public static final SessionStateType REPLICATION_USER
                                                 = new SessionStateType( "REPLICATION_USER" );
   
   
/**
=============================================================
instance fields
=============================================================
*/
   private final String m_typeName;


/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   private SessionStateType( String typeName ) 
   { 
      // The name is the identity of the type: equality and hashing use it alone.
      m_typeName = typeName;
   }



/**
=============================================================
OVERRIDES...
=============================================================
*/
   public boolean equals( Object object )
   {
      try
      {
         // Compares names rather than references. Since the constructor is private, only the five
         // constants exist.
         return m_typeName.equals( ( (SessionStateType) object ).m_typeName );
      }
      catch( ClassCastException cce )
      {
         // An argument of another class is reported as unequal through the failed cast.
         return false;
      }
   }

   public int hashCode()
   {
      // Matches equals because both depend only on the name.
      return m_typeName.hashCode();
   }

   public String toString()
   {
      // Returns the constant's name, for example "SYSTEM_USER".
      return m_typeName;
   }

}
