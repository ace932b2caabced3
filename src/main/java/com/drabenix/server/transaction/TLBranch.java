package com.drabenix.server.transaction;

import com.drabenix.server.transaction.branchoperations.BranchOperation;
import com.drabenix.server.transaction.branchoperations.CommitBranchOperation;
import com.drabenix.server.transaction.branchoperations.PrepareBranchOperation;
import com.drabenix.server.transaction.branchoperations.ResumeBranchOperation;
import com.drabenix.server.transaction.branchoperations.RollbackBranchOperation;
import com.drabenix.server.transaction.branchoperations.SuspendBranchOperation;
import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.transaction.status.CurrentStatus;
import com.drabenix.server.transaction.status.HeuristicStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class represents a branch of a subtask in transaction tree.
 */
public class TLBranch implements TransactionBranch {

	/** 
	 * Keeps track of the currently associated resources.  Note all access to
	 * 	this object is synchronized.
	 */
	private final List m_xaAssociatedResourceList;

	/** Keeps track of the resource manager identifier.  */
	private final Xid m_resourceManagerXid;

	/** Current status of the branch.  It keeps track the generic status of the branch. */
	protected CurrentStatus m_branchStatus;

	/** 
	 * Used for holding onto the initial xa resource that was associated with
	 * 	this transaction branch.
	 */
	private Resource m_communicationResource;

	/** Is this transaction branch set to be rollback only.  */
	private boolean m_branchIsRollbackOnly;

	/** Is this transaction branch read only.  */
	private boolean m_isReadOnly;

	/** Is the communication resource delisted.  */
	private boolean m_isCommunicationResourceDelisted;

	/**
	 * Constructor
	 *
	 * @param rm
	 * 	The originating resource associated with the transaction branch.
	 * @param otid The transaction to associate this branch with.
	 */
	public TLBranch(XAResource rm, TLXid otid) throws TLXAException,
	SystemException {
		m_branchStatus = new CurrentStatus();
		// Holds the joined resources other than the communication resource.
		m_xaAssociatedResourceList = Collections.synchronizedList(new ArrayList());
		m_branchIsRollbackOnly = false;

		// This call sets m_communicationResource and moves the status to ACTIVE, so it must run
		// after m_branchStatus is created.
		m_resourceManagerXid = startNewTransactionBranch(rm, otid);
		m_isReadOnly = false;
		m_isCommunicationResourceDelisted = false;
	}

	/**
	 * Join the supplied resource to the <code>XAResource</code> list
	 * 	associated with this branch.
	 *
	 * @param rm
	 * 	The <code>XAResource</code> which is being joined to the branch.
	 * @exception TLXAException There was an error while enlisting
	 * 	the <code>XAResource</code>.
	 * @exception SystemException The branch was not in a valid state to
	 *	join the resource.
	 * */
	public void associateResourceWithBranch(XAResource rm) throws TLXAException,
	SystemException {

		// The communication resource and resources already joined are skipped, so each resource is
		// started with TMJOIN at most once per branch.
		if (!m_communicationResource.equals(rm) && !isAssociatedWith(rm))
			joinTransactionBranch(rm);
	}

	/**
	 * Determine if a given <code>XAResource</code> can be associated
	 * with this transaction branch.
	 *
	 * @param rm The <code>XAResource</code> which we are checking for
	 * 	compatability.
	 * @exception TLXAException Thrown if the server does not recognize
	 * 	the supplied <code>XAResource</code>.
	 * @exception SystemException Thrown if the transaction manager encounters
	 * 	an unexpected error condition.
	 */
	public boolean canAssociatedWith(XAResource rm) throws TLXAException, SystemException {
		
		boolean retval = false;
		// Only check if the branch is active.
		if( m_branchStatus.getCurrentStatus() == BaseStatus.STATUS_ACTIVE ) {
			try {

				// Matching goes through Resource.isSameRM, so any Resource holding the same id
				// String instance qualifies.
				retval = m_communicationResource.isSameRM(rm);
			} catch( TLXAException e ) {
				handleXAException(e);
			}
		}
		return retval;
	}

	private void checkIfBranchShouldBeMarkedCommitted(
			PrepareBranchOperation prepareOperation) {
		// A read-only prepare forces HEURISTICALLY_COMMITTED. That makes commit() send nothing and
		// routes discard() through forget().
		if( prepareOperation.wasPrepareReadOnly() ) {
			m_branchStatus.forceTransition(BaseStatus.STATUS_HEURISTICALLY_COMMITTED);
		}		
	}

	/**
	 * Send a commit message to the <code>XAResource</code> which was
	 * associated with this branch.
	 *
	 * @exception TLXAException The restart of the transaction
	 *	did not succeed.
	 * @exception SystemException The transaction is in a state
	 * 	where the branch cannot commit.
	 * */
	public void commit() throws TLXAException, SystemException {
		// A heuristic outcome has already decided the branch, so nothing is sent. The commit is
		// always two-phase (onePhase false).
		if( !m_branchStatus.getCurrentStatus().isHeuristic() ) {
			m_branchStatus.transition(BaseStatus.STATUS_COMMITTING);
			performBranchOperation(new CommitBranchOperation(m_resourceManagerXid, false), BaseStatus.STATUS_COMMITTED);
		}
	}

	/**
	 * Discard the branch, used on an empty transaction.
	 *
	 * @exception TLXAException The discard failed.
	 * @exception SystemException The discard failed due to a transaction
	 * 	layer error condition.
	 */
	public void discard() throws TLXAException, SystemException {

			
		// A heuristic branch must be forgotten before it can be reset; forget() performs the reset
		// itself.
		if( m_branchStatus.getCurrentStatus().isHeuristic() ) {
			forget();
		} else 
			m_branchStatus.reset();

	}

	/**
	 * Remove the supplied resource from the <code>XAResource</code> list
	 * 	associated with this branch.
	 *
	 * @param rm
	 * 	The <code>XAResource</code> which is being removed from the branch.
	 * @exception TLXAException There was an error while delisting
	 * 	the <code>XAResource</code>.
	 * @exception SystemException The branch was not in a valid state to
	 *	remove the resource.
	 */
	public void dissassociateResourceWithBranch(XAResource rm) throws TLXAException,
	SystemException {
		// The communication resource is never removed here, and a resource not joined to the
		// branch is ignored without error.
		if (!m_communicationResource.equals(rm)) {
			Resource resource = findAssociatedResource(rm);
			if (resource != null) {
				try {
					resource.end(m_resourceManagerXid, XAResource.TMSUCCESS);
				} catch (XAException ex) {
					handleXAException((TLXAException) ex);
				}
				// The entry is removed even when handleXAException absorbed an end failure.
				m_xaAssociatedResourceList.remove(resource);
			}
		}
	}

	private void dissassociateCommunicationResource() throws TLXAException, SystemException {
		try {
			// The flag is set before end is called, so it stays true even if end fails.
			m_isCommunicationResourceDelisted = true;
			m_communicationResource.end(m_resourceManagerXid, XAResource.TMSUCCESS);
		} catch(XAException ex) {
			handleXAException((TLXAException)ex);
		}
	}


	/**
	 * Disassociate the specified resource from the transaction.
	 *
	 * @param rm
	 * 	The <code>XAResource</code> which is being removed from the branch.
	 * @exception TLXAException Thrown if the server does not recognize
	 * 	the supplied <code>XAResource</code>.
	 * @exception SystemException Thrown if the transaction manager encounters
	 * 	an unexpected error condition.
	 */
	private void forceToDissassociateResourceWithBranch(XAResource rm)
	throws TLXAException, SystemException {

		// Unlike dissassociateResourceWithBranch, this leaves the list unchanged; delistOnPCR
		// removes the entry through its iterator.
		Resource resource = findAssociatedResource(rm);
		if (resource != null) {
			try {
				resource.end(m_resourceManagerXid, XAResource.TMSUCCESS);
			} catch (XAException ex) {
				handleXAException((TLXAException) ex);
			}
		}
	}

	/**
	 * Inform the appropriate <code>XAResource</code> objects within
	 * 	this branch that they failed.
	 *
	 * @param rm The resource that failed.
	 * @exception TLXAException The failure of a resource did not
	 * 	succeed.
	 * @exception SystemException A transaction error has occurred.
	 */
	public void fail(XAResource rm) throws TLXAException, SystemException {
		// Throws SystemException if rm is not joined. The branch is marked rollback only before
		// end is sent, so a failing end still leaves it rollback only.
		Resource resource = findAssociatedResourceOrThrowException(rm);
		markBranchRollbackOnly();

		try {
			resource.end(m_resourceManagerXid, XAResource.TMFAIL);
		} catch (XAException ex) {
			handleXAException((TLXAException) ex);
		}

		m_xaAssociatedResourceList.remove(resource);
	}

	/**
	 * Find the specified resource associated with this transaction branch.  This
	 * 	method should only be called synchronously.
	 *
	 * @param rm The resource we are looking for.
	 * @return The associated <code>Resource</code>.
	 * @exception SystemException The resource is not associated with this branch.
	 */
	private Resource findAssociatedResourceOrThrowException(XAResource rm)
	throws SystemException {

		Resource returnResource = null;

		for (Iterator i = m_xaAssociatedResourceList.iterator(); i.hasNext() &&
		returnResource == null;) {
			Resource resource = (Resource) i.next();
			// Resource.equals needs rm to be a Resource with an equal id and the same wrapped
			// instance.
			if (resource.equals(rm))
				returnResource = resource;
		}

		if (returnResource == null) {
			throw new SystemException("The resource that wass attempting" +
					" to be dissasociated [" + rm + "] " +
					"is not associated with this transaction branch [" +
					m_branchStatus + "]");
		}

		return returnResource;
	}

	/**
	 * Find the specified resource associated with this transaction branch.  This
	 * 	method should only be called synchronously.
	 *
	 * @param rm The resource we are looking for.
	 * @return Null if the <code>Resource</code> was not found.
	 */
	private Resource findAssociatedResource(XAResource rm) {

		Resource returnResource = null;

		for (Iterator i = m_xaAssociatedResourceList.iterator(); i.hasNext() &&
		returnResource == null;) {
			Resource resource = (Resource) i.next();
			if (resource.equals(rm))
				returnResource = resource;
		}


		return returnResource;
	}

	/**
	 * Send a forget message to all of the branch resources.
	 *
	 * @exception TLXAException There was an error forgetting the
	 * 	resources.
	 * @exception SystemException The transaction can not be
	 * 	forgotten in the branch.
	 */
	public void forget() throws SystemException, TLXAException {
		if (m_branchStatus.getCurrentStatus().isHeuristic()) {
			// A read-only branch leaves nothing at the resource manager, so only the status is
			// reset.
			if( !m_isReadOnly ) {
				try {
					m_communicationResource.forget(m_resourceManagerXid);
				} catch (XAException e) {
					throw new TLXAException(e, m_resourceManagerXid);
				}
			}
			m_branchStatus.reset();
		} else {
			throw new SystemException(
					"This transaction branch can not be forgotten because its " +
					"current state [" + m_branchStatus.getCurrentStatus() + "] " +
					"is not a heuristic status."
			);
		}
	}

	/**
	 * Obtains the status of the branch.
	 *
	 * @return The branch status.
	 */
	public BaseStatus getStatus() {
		return m_branchStatus.getCurrentStatus();
	}

	/**	 
	 * Obtains the transaction branch identifier from the
	 * 	resource manager.
	 *
	 * @return The transaction branch identifier.
	 */
	public Xid getXid() {
		return m_resourceManagerXid;
	}

	/**
	 * Handlers an xa exception and determines if rethrowing of the exception is needed.
	 *
	 * @param exception The exception which is being handled.
	 * @exception TLXAException Thrown when the supplied <code>TLXAException</code>
	 * 	needs to be rethrown.
	 * @exception SystemException Thrown if the transaction manager detects
	 * 	an unexpected error condition.
	 */
	private void handleXAException(TLXAException exception)
	throws TLXAException, SystemException {
		try {
			// The action chosen by the current status decides the outcome: true means the caller
			// must see the exception, false means it was absorbed. Anything other than
			// TLXAException or SystemException is wrapped in a SystemException that keeps the
			// original as its cause.
			if (m_branchStatus.getExceptionAction(exception).handleTransactionBranch(
					m_branchStatus, this))
				throw exception;
		} catch (TLXAException ex) {
			throw ex;
		} catch (SystemException ex) {
			throw ex;
		} catch (Exception ex) {

			// Should not happen -- but still need to handle.  Throw a SystemException.
			SystemException rethrow = new SystemException("An unknown exception happened" +
			" in the tranasction branch.");
			rethrow.initCause(ex);

			throw rethrow;
		}
	}

	private void handleXAExceptionWithHeuristicExceptions(TLXAException ex) 
	throws TLXAException, SystemException, HeuristicCommitException, HeuristicRollbackException, HeuristicMixedException {
		
		// Makes the same decision as handleXAException, but the heuristic exceptions the action
		// may throw propagate unchanged instead of being wrapped.
		if (m_branchStatus.getExceptionAction(ex).handleTransactionBranch(
				m_branchStatus, this))
			throw ex;
		
	}
	
	/**
	 * Complete the branch heuristically.
	 *
	 * @param action Set the heuristic action (commit or rollback).
	 * @exception SystemException There was an error completing the branch
	 * 	heuristically.
	 */
	public void heuristicallyCompleteBranch(BaseStatus action) throws SystemException {

		if (action.isHeuristic()) {
			// Only a branch still in PREPARING may take a heuristic outcome. Any other state, or a
			// non-heuristic action, throws SystemException.
			if ( m_branchStatus.getCurrentStatus() == BaseStatus.STATUS_PREPARING )
				m_branchStatus.forceTransition(action);
			else {
				throw new SystemException("A transaction branch can only be " +
						"heuristically completed from the preparing state" +
				"not from the [" + m_branchStatus.getCurrentStatus() + "]" +
						" state.");
			}
		} else {
			throw new SystemException("The transaction branch is attempting to be " +
					"heuristically completed with an" +
					"illegal status [" + action + "]");
		}
	}

	/**
	 * Determines if the branch was marked rollback only.
	 *
	 * @return True if this branch is marked as rollback only.  False if the
	 * 	branch is still valid.
	 */
	public boolean isBranchRollbackOnly() {
		return m_branchIsRollbackOnly;
	}

	/**
	 * Determines if the branch is associated with the specified resource.
	 *
	 * @param xares The <code>XAResource</code> which is being checked.
	 * @return True if the resource is currently joined in this branch.  False
	 * 	if the resource is not joined in this branch.
	 */
	public boolean isAssociatedWith(XAResource xares) {
		int length = m_xaAssociatedResourceList.size();
		boolean found = false;

		for (int i = 0; i < length && !found; i++) {
			// Uses the list element's equals, so a match needs a Resource with an equal id and the
			// same wrapped instance.
			found = m_xaAssociatedResourceList.get(i).equals(xares);
		}

		return found;
	}

	/**
	 * Join the supplied resource to the <code>XAResource</code> list
	 * 	associated with this branch.
	 *
	 * @param rm
	 * 	The <code>XAResource</code> which is being joined to the branch.
	 * @exception TLXAException There was an error while enlisting
	 * 	the <code>XAResource</code>.
	 * @exception SystemException The branch was not in a valid state to
	 *	join the resource.
	 * */
	private void joinTransactionBranch(XAResource rm) throws TLXAException,
	SystemException {
		try {
			// rm is added only after start succeeded. The cast in the catch expects rm to be a
			// Resource, whose start always throws TLXAException.
			rm.start(m_resourceManagerXid, XAResource.TMJOIN);
			m_xaAssociatedResourceList.add(rm);
		} catch (XAException ex) {
			handleXAException((TLXAException) ex);
		}
	}

	/**
	 * Marks the branch as rollback only.  This means that either an
	 * 	unrecoverable or heuristic error occurred and the <code>TIGTransaction</code>
	 * 	must be rolled back.
	 *
	 * @exception IllegalTransitionException 
	 * 	The branch could not be marked rollback only because it is in an
	 * 	invalid state.
	 */
	public void markBranchRollbackOnly() throws IllegalTransitionException {
		// The transition runs first, so an illegal transition leaves the rollback-only flag
		// unchanged.
		m_branchStatus.transition(BaseStatus.STATUS_MARKED_ROLLBACK);
		m_branchIsRollbackOnly = true;
	}

	/**
	 * Issues the specified commit or rollback command on all registered resources.
	 *
	 * @param operation Send the specified <code>BranchOperation</code> to all
	 * 	<code>XAResources</code> registered in the branch.
	 * 		<li>If the resources only partially responed to the command than the
	 * 			branch is in a heuristic state.</li>
	 *		<li>If <b>all</b> of the resources responded to the
	 * 			command, then the branch is in either a committed or
	 * 			rollbacked state based on the commit or rolback method that was executed.</li>
	 *		</ol>
	 */
	private void performBranchOperation(BranchOperation operation,
			BaseStatus operationStatus) throws TLXAException,
	SystemException {

		boolean successful = false;
		try {
			// The status change is staged here. It is committed on success and undone in the
			// finally block otherwise. An exception absorbed by handleXAException also undoes the
			// change, and then nothing is thrown.
			m_branchStatus.prepareTransition(operationStatus);

			TLXAException exception = null;

			Iterator i = m_xaAssociatedResourceList.iterator();


			try {
				// Sends the operation to the communication resource
				// and the associated resources.
				operation.executeOperation(m_communicationResource, i);

				// Whether the branch is read-only is known only after the prepare votes are in.
				if( operation instanceof PrepareBranchOperation ) {
					m_isReadOnly = ((PrepareBranchOperation)operation).wasPrepareReadOnly();
				}
			} catch (TLXAException ex) {
				exception = ex;

			} catch (SystemException ex) {
				// commitTransition is skipped on this path, so the finally block undoes the staged
				// transition.
				throw ex;
			}

			if( exception == null ) {
				m_branchStatus.commitTransition();
				successful = true;

			} else {
				successful = false;
				handleXAException(exception);

			}
		} finally {
			if (!successful ) {
				m_branchStatus.rollbackTransition();
			}
		}
	}

	/**
	 * Sends a 2 phase commit prepare message to all of the registered
	 * 	resources
	 *
	 * @exception TLXAException  A heuristic exception occurred
	 * 	while preparing the transaction.
	 * @exception SystemException A problem at the TM level occured
	 * 	which disallowed the transaction from being prepared correctly.
	 * @exception HeuristicRollbackException Thrown to indicate that all of
	 * 	the resources have rolled back.
	 * @exception HeuristicCommitException Thrown to indicate that all of
	 * 	the resources have committed.
	 * @exception HeuristicMixedException Thrown to indicate that some of
	 * 	the resources have committed whereas other resources have rolled back.
	 */
	public void prepare() throws TLXAException, SystemException, HeuristicRollbackException, HeuristicCommitException, HeuristicMixedException {
		try {
			// XA requires every association to be ended before prepare. Joined resources are ended
			// and dropped first, then the communication resource is ended with TMSUCCESS.
			this.delistOnPCR(false);
			this.dissassociateCommunicationResource();
			m_branchStatus.transition(BaseStatus.STATUS_PREPARING);
			PrepareBranchOperation operation = new PrepareBranchOperation(m_resourceManagerXid);
			performBranchOperation(operation,BaseStatus.STATUS_PREPARED);
			checkIfBranchShouldBeMarkedCommitted(operation);
		} catch (TLXAException ex) {
			
			// If the failure left a heuristic status, the matching heuristic exception is thrown
			// instead of the TLXAException.
			if (m_branchStatus.getCurrentStatus().isHeuristic()) 
				throwProperHeuristicException();
			else
				handleXAExceptionWithHeuristicExceptions(ex);
		} 

	}

	/**
	 * Resume the branch associated with the specified resource manager.
	 *
	 * @exception TLXAException The resume operation did not succeed.
	 * @exception SystemException The transaction manager could not
	 * 	correctly resume the transaction.
	 * @see javax.transaction.Transaction
	 */
	public void resume() throws TLXAException, SystemException {
		performBranchOperation(new ResumeBranchOperation(m_resourceManagerXid), BaseStatus.STATUS_ACTIVE);
	}

	/**
	 * Resume a resource that is currently suspended.  It is assumed that
	 * 	the supplied resource is a resource that was previiously joined
	 * 	in the transaction, but was placed into the suspended state.  This
	 * 	message just resumes the <code>XAResource</code>.
	 *
	 * @param rm The <code>XAResource</code> which is being resumed.
	 * @exception TLXAException A resume suspended resource operation
	 * 	did not succeed.
	 * @exception SystemException The transaction manager could not
	 * 	correctly resume the suspended resource.
	 */
	public void resume(XAResource rm) throws TLXAException, SystemException {
		// Throws SystemException if rm is not joined. Resource.start ignores TMRESUME for a
		// resource that is not suspended.
		Resource resource = findAssociatedResourceOrThrowException(rm);

		try {
			resource.start(m_resourceManagerXid, XAResource.TMRESUME);
		} catch (XAException ex) {
			handleXAException((TLXAException) ex);
		}

	}

	/**
	 * Rolls back the resources involved in the branch.
	 *
	 * @exception TLXAException  A heuristic exception occurred
	 * 	while rolling back the transaction.
	 * @exception SystemException A problem at the TM level occured
	 * 	which disallowed the transaction from being rolled back correctly.
	 * @exception HeuristicRollbackException Thrown to indicate that all of
	 * 	the resources were rolled back.
	 * @exception HeuristicCommitException Thrown to indicate that all of
	 * 	the resources were committed.
	 * @exception HeuristicMixedException Thrown to indicate that some of
	 * 	the resources were committed.
	 * @return <code>false</code> if associated resources had to be delisted,
	 * 	otherwise <code>true</code>
	 */
	public boolean rollback() throws TLXAException, SystemException, HeuristicRollbackException, HeuristicCommitException, HeuristicMixedException {
		boolean retval = true;
		// A heuristic branch is already decided, so nothing is sent and true is returned.
		if (!m_branchStatus.getCurrentStatus().isHeuristic()) {
			// The result is false when joined resources were present and had to be delisted, and
			// true when the list was empty.
			boolean communicationResourceDelisted = m_isCommunicationResourceDelisted;
			retval = delistOnPCR(false) == false;
			try {
				if (!communicationResourceDelisted)	
					dissassociateCommunicationResource();
				m_branchStatus.transition(BaseStatus.STATUS_ROLLING_BACK);
				performBranchOperation(new RollbackBranchOperation(m_resourceManagerXid),BaseStatus.STATUS_ROLLEDBACK);
			} catch (TLXAException ex) {
				if (m_branchStatus.getCurrentStatus().isHeuristic()) 
					throwProperHeuristicException();
				else 
					handleXAExceptionWithHeuristicExceptions(ex);

			} 
		}
		
		return retval;

	}

	/**
	 * Start a new branch and make the <code>TransactionBranch</code> associate
	 *  with the branch.
	 *
	 * @param xares The first resource manager which is part of the new branch.
	 * @param otid The transaction that will be associated with this branch.
	 * @return The branch identifier.
	 * @exception TLXAException Something happened while contacting
	 * 	with the resource manager.
	 * @exception SystemException The branch couldn't be correctly started.
	 */
	private Xid startNewTransactionBranch(XAResource xares, TLXid otid) throws TLXAException, SystemException  {
		// Every branch gets a fresh Xid from the transaction before its first resource is started.
		Xid branchXid = otid.createBranch();
		try {
			// Only a Resource can be the communication resource; anything else is reported through
			// handleXAException.
			if( xares instanceof Resource ) {
				this.m_communicationResource = (Resource)xares;
				m_communicationResource.start(branchXid, XAResource.TMNOFLAGS);
			} else {
				handleXAException(new TLXAException(new XAException("Expected an instance of" + Resource.class.getName()),branchXid));
			}
			m_branchStatus.transition(BaseStatus.STATUS_ACTIVE);
		} catch (XAException ex) {
			handleXAException((TLXAException) ex);
		}

		return branchXid;
	}

	/**
	 * Suspend the transaction branch without explicitly
	 * 	notifying any of the resources.  This assumes
	 * 	that the resources are already suspended or are not
	 * 	not participating in the current active branch.
	 *
	 * @exception TLXAException The suspend operation did not succeed.
	 * @exception SystemException The transaction manager could not
	 * 	correctly suspend the transaction.
	 */
	public void suspend() throws TLXAException, SystemException {
		performBranchOperation(new SuspendBranchOperation(m_resourceManagerXid), BaseStatus.STATUS_SUSPENDED);
	}

	/**
	 * Suspend a resource that is currently active.  It is assumed that
	 * 	the supplied resource is active and has no outstanding work related
	 * 	to the current branch.  This message just stops the
	 * 	<code>XAResource</code> from being active.
	 *
	 * @param rm The <code>XAResource</code> which is being suspended.
	 * @exception TLXAException A suspend active resource operation
	 * 	did not succeed.
	 * @exception SystemException The transaction manager could not
	 * 	correctly suspend the active resource..
	 */
	public void suspend(XAResource rm) throws TLXAException, SystemException {
		Resource resource = findAssociatedResourceOrThrowException(rm);

		// A resource can be suspended only while the branch is ACTIVE. Resource.end skips a
		// repeated TMSUSPEND.
		if (m_branchStatus.getCurrentStatus() == BaseStatus.STATUS_ACTIVE) {
			try {
				resource.end(m_resourceManagerXid, XAResource.TMSUSPEND);
			} catch (XAException ex) {
				handleXAException((TLXAException) ex);
			}

		} else {
			throw new SystemException("The transaction is currently in a state [" +
					m_branchStatus.getCurrentStatus() + "] that can not be suspended.");
		}
	}

	private void throwProperHeuristicException() throws HeuristicRollbackException, HeuristicCommitException, HeuristicMixedException {
		// Called only after the current status was found to be heuristic, which the cast relies
		// on.
		assert(m_branchStatus.getCurrentStatus() instanceof HeuristicStatus);
		HeuristicStatus status = (HeuristicStatus)m_branchStatus.getCurrentStatus();
		status.throwAppropriateException( this.getXid() );
	}

	private boolean delistOnPCR(boolean skip) throws TLXAException, SystemException {
		boolean anyResourceDelisted = false;
		this.m_isCommunicationResourceDelisted = true;
		// Delist all of the other resources.
		Iterator resourceIterator = m_xaAssociatedResourceList.iterator();
		// Returns true if at least one resource was joined. With skip false, as both callers pass,
		// every entry is ended with TMSUCCESS and removed, leaving the list empty.
		if(  resourceIterator.hasNext() ) {
			anyResourceDelisted = true;
			while(  resourceIterator.hasNext() ) {
				if( !skip )
					this.forceToDissassociateResourceWithBranch((Resource)resourceIterator.next());
				resourceIterator.remove();
			}
		}
		return anyResourceDelisted;
	}

}
