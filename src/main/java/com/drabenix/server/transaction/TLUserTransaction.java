package com.drabenix.server.transaction;

import com.drabenix.server.Server;

import java.io.Serializable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

 /**
 * The UserTransaction can be used by the application for transaction operations.
 * An instance of this class can also be bound in JNDI.
 * The instance itself is stateless and all method calls are delegated
 * to the underlying transaction manager.
 */
public class TLUserTransaction
    implements UserTransaction, Referenceable, Serializable {

  /**
   * JNDI name under which the user transaction is bound
   */
  public static final String JNDI_NAME = "java:comp/UserTransaction";

    /**
     * Constructor for this Object
     */
  public TLUserTransaction(){

  }

    /**Begins a transaction for this session
     * @throws NotSupportedException    If the underlying system does not support transactions.
     * @throws SystemException          If the transaction service fails to begin the transaction.
     */
    public void begin() throws NotSupportedException, SystemException {

      // The manager is looked up on every call rather than cached. The instance therefore holds no
      // state, which keeps serialization and JNDI recreation trivial.
      Server.getInstance().getTransactionManager().begin();

    }


    /**Commits Transaction associated with this <code>Session</code>
     * @throws RollbackException
     *                                  If the transaction successfully rolled back instead of committing.
     * @throws HeuristicMixedException
     *                                  If the transaction has been partially committed and partially rolled back.
     * @throws HeuristicRollbackException
     *                                  If the transaction has been heuristically rolled back.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws IllegalStateException
     *                                  If the user attempts to commit a transaction that isn't active.
     * @throws SystemException          If the transaction service fails in some unexpected error.
     */
    public void commit()
        throws RollbackException,
               HeuristicMixedException,
               HeuristicRollbackException,
               SecurityException,
               IllegalStateException,
               SystemException
   {

      // Completes whichever transaction the manager resolves for the calling thread.
      Server.getInstance().getTransactionManager().commit();

    }


    /**
     * Returns a reference that lets JNDI recreate this object
     *
     * @return a {@link javax.naming.Reference} naming this class and {@link TLUserTransactionObjectFactory} as its factory
     * @throws javax.naming.NamingException
     *         If a naming exception was encountered while creating the {@link javax.naming.Reference}
     */
    public Reference getReference() throws NamingException {

      // No address entries and no factory location are given. JNDI must load
      // TLUserTransactionObjectFactory from the local classpath, and it recreates the object with
      // no state, which matches this stateless class.
      return new Reference(this.getClass().getName(),TLUserTransactionObjectFactory.class.getName(),null);

    }


    /**Rolls back the transaction associated with this Session
     * @throws IllegalStateException
     *                                  If no transaction can be rolled back
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void rollback()
        throws IllegalStateException, SecurityException, SystemException
    {

        // The manager decides which transaction is rolled back and whether the session is unbound.
        Server.getInstance().getTransactionManager().rollback();
    }


    /**This is routed to TransactionManager Object, used to mark the Transaction
     * rollback only.
     * @throws IllegalStateException
     *                                  If the current transaction cannot be marked for rollback
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void setRollbackOnly() throws IllegalStateException, SystemException {

        Server.getInstance().getTransactionManager().setRollbackOnly();
    }


    /**Returns the status of the Transaction Associated with this Session
     * @return The transaction status.  If no transaction is associated with the current thread,
	 * this method returns the Status.STATUS_NO_TRANSACTION value.
     * @throws SystemException
     * 	              If the transaction service fails in an unexpected error condition.
     */
    public int getStatus() throws SystemException
    {

        // All state comes from the manager; this object keeps none between calls.
        return Server.getInstance().getTransactionManager().getStatus();
    }



    /* (non-Javadoc)
     * @see javax.transaction.UserTransaction#setTransactionTimeout(int)
     */
    public void setTransactionTimeout(int seconds) throws SystemException
    {
        // Forwarded unchanged; any exception the manager throws reaches the caller as is.
        Server.getInstance().getTransactionManager().setTransactionTimeout(seconds);
    }

  /**
   * Binds this object to a JNDI context.
   *
   * @param context
   * {@link javax.naming.Context} to bind to
   * @throws NamingException
   * if an error occurs with the naming service
   */
  public void bindToJNDI( Context context ) throws NamingException
  {
    // Context.bind fails with NameAlreadyBoundException if the name is already bound, so call this
    // once per context.
    context.bind( JNDI_NAME, this );
  }

}
