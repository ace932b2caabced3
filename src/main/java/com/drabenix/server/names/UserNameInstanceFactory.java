package com.drabenix.server.names;

import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

/**
 * The implementation is in line with the singleton factory design pattern for
 * @see UserName. The class delegates UserName instances onto the UserName cache
 * and while doing so ensures the atomicity for the use of the cache.
 */
public class UserNameInstanceFactory {

    private static final UserNameInstanceFactory M_INSTANCE = new UserNameInstanceFactory();

    /**
     * Delegates onto the default UserName instance provider.
     * @return the default UserName instance provider
     */
    public static final UserNameInstanceFactory getInstance() {
        return M_INSTANCE;
    }

    /**
     * Returns the reference equivalent to the given userName. The method ensures the 
     * atomicity for the use of UserName cache.
     * @param userName the userName to look for in the cache
     * @return the reference to the userName instance 
     */
    public UserName getName(String userName) throws NameCreationException {
        UserName userNameActual;
        try {
            final Object object = CacheManager.getInstance().get( userName, CacheType.USER_NAME_CACHETYPE );
            if ( object==null ) {
                // Locking on the interned text makes every caller with an equal name share one
                // monitor, so concurrent misses for the same name are serialised.
                synchronized (userName.intern()) {
                    {
                        // Looked up again inside the lock because another thread may have filled
                        // the entry after the first unlocked lookup missed.
                        final Object result = CacheManager.getInstance().get( userName, CacheType.USER_NAME_CACHETYPE );
                        if ( result==null ) {
                            userNameActual = new UserName(userName);
                        }
                        else {
                            userNameActual = (UserName)result;
                        }
                    }
                }
            }
            else {
                // A cache hit is returned without taking any lock.
                userNameActual = (UserName)object;
            }
        }
        // any failure while using the cache falls back to a fresh instance
        catch (Exception exception) {
            userNameActual = new UserName(userName);
        }
        
        return userNameActual;
    }
}
