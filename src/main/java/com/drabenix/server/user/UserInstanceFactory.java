package com.drabenix.server.user;

import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.UserDescriptorReadException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.server.UserGetNewInstanceException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.UserNameInstanceFactory;

/**
 * This class uses the <code>CacheManager</code> class to
 * retrieve existing <code>User</code> classes associated
 * with login names and user IDs.  If an instance cannot
 * be found one is created and returned.
 */
public class UserInstanceFactory
{
    /**
     * The singleton instance of this class
     */
    private static final UserInstanceFactory INSTANCE =
        new UserInstanceFactory();

    /**
     * Returns the singleton instance of this class
     *
     * @return The singleton instance of this class
     */
    public static UserInstanceFactory getInstance()
    {
        // The single instance is built during class initialization, so every caller gets the same
        // object without locking.
        return INSTANCE;
    }

    /**
     * Returns the requested <code>User</code> class
     *
     * @param   loginName   User to load
     *
     * @return  User object
     *
     * @throws  UserDescriptorReadException
     * @throws  InvalidLoginOrPasswordException
     */
    public static User getUser(String loginName)
        throws UserException
    {
        try
        {
            // The anonymous login name skips the name lookup and the cache and gets a new User on
            // every call.
            if (User.ANONYMOUS_USER.equals(loginName))
                return new User(true);
            else
                return getUser(UserNameInstanceFactory.getInstance().
                               getName(loginName).getAssociatedId());
        }
        catch (IdLookupException e)
        {
            // An ID lookup failure is reported as a descriptor read failure that carries the login
            // name which failed.
            UserDescriptorReadException t =
                new UserDescriptorReadException(e);
            t.setArguments("User-Id looked up failed " +
                           "on given login name = " + loginName);
            throw t;
        }
        catch (NameCreationException e)
        {
            // A login name for which no name can be created is reported as an invalid login or
            // password.
            throw new InvalidLoginOrPasswordException(e);
        }
    }

    /**
     * Returns the requested <code>User</code> class
     *
     * @param   userId          User to load
     *
     * @return  User object
     *
     * @throws  UserGetNewInstanceException
     */
    public static User getUser(Id userId)
        throws UserException
    {
        User user;

        try
        {
            // Fast path without a lock; most calls should find the user already cached.
            user = CacheManager.get(userId,
                                           CacheType.USER_CACHETYPE);

            if (user == null) // Do the slow get.
            {
                // Equal ID strings intern to one String object, so loads of the same user are
                // serialized while different users load in parallel.
                synchronized (userId.getId().intern())
                {
                    // See if the user just got loaded.
                    user = CacheManager.get(userId,
                                                   CacheType.USER_CACHETYPE);

                    // The check is repeated under the lock so that two threads missing the cache
                    // together do not both build and add the user.
                    if (user == null) // Really do the slow get.
                    {
                        user = new User(userId);
                        // The user is added only after its constructor returns, so a failing
                        // constructor leaves nothing in the cache.
                        CacheManager.add(user,
                                         userId,
                                         CacheType.USER_CACHETYPE,
                                         false);
                    }
                }
            }
        }
        catch (CacheErrorException e)
        {
            UserGetNewInstanceException t =
                new UserGetNewInstanceException(e);
            // The error carries the ID string so the failing user can be identified.
            t.setArguments(userId.getId());
            throw t;
        }

        return user;
    }
}
