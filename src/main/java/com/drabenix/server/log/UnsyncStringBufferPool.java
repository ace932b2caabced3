package com.drabenix.server.log;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.WrongTypeException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.npool.BaseObjectPool;

/**
 * </p>
 * <p>
 * Extends {@link com.drabenix.util.npool.BaseObjectPool}. This pool is a pool of
 * {@link com.drabenix.util.UnsyncStringBuffer}s
 * </p>
 *  @see com.drabenix.util.npool.BaseObjectPool
 *  @see com.drabenix.util.UnsyncStringBuffer
 */
public class UnsyncStringBufferPool extends BaseObjectPool {
	/**
	 * Initial capacity given to each buffer this pool creates.
	 */
	private final int m_bufferSize;

	/**
	 * @param bufferSize The initial size of a pooled object 
	 */
	public UnsyncStringBufferPool(int bufferSize) {
		m_bufferSize = bufferSize;
	}
	
	/**
	 * @see com.drabenix.util.npool.BaseObjectPool#createContent()
	 */
	protected Object createContent() throws PoolException {
        return new UnsyncStringBuffer(m_bufferSize);
	}

	/**
	 * @see com.drabenix.util.npool.BaseObjectPool#validateContent(java.lang.Object)
	 */
	protected boolean validateContent(Object obj) {
		// instanceof is already false for null, so the null test does not change the result.
		return obj != null && obj instanceof UnsyncStringBuffer;
	}

	/**
	 * @see com.drabenix.util.npool.BaseObjectPool#resetContent(java.lang.Object)
	 */
	protected void resetContent(Object obj) throws PoolException {
		((UnsyncStringBuffer) obj).clear();
	}

	/**
	 * @see com.drabenix.util.npool.BaseObjectPool#expireContent(java.lang.Object)
	 */
	protected void expireContent(Object obj) throws PoolException {
		// Expiring a buffer clears it the same way resetContent does.
		try {
			((UnsyncStringBuffer) obj).clear();
		} catch (ClassCastException e) {
            WrongTypeException wte = new WrongTypeException(e);
			wte.setArguments(obj.toString(), obj.getClass().toString());
			throw wte;
		}
	}
}
