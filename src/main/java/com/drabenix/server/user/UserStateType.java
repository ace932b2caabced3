package com.drabenix.server.user;

/**
 * Enumeration class to correspond to the types of state of a
 * <code>User</code> class.
 *
 **/
public class UserStateType
{
    /**
     * Defines the administration state
     **/
    public static final UserStateType  ADMIN    = new UserStateType();

    /**
     * Defines the anonymous state
     **/
    public static final UserStateType  ANONYMOUS    = new UserStateType();

    /**
     * Defines the normal state
     **/
    public static final UserStateType  NORMAL    = new UserStateType();

    /**
     * Do not let anyone except the above constants create classes of this
     * type, since these are essentially the enumeration for this class.
     *
     **/
    private UserStateType()  {}
}
