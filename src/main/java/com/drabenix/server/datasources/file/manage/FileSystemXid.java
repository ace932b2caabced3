/*
 * Transaction id for the file data source whose global id is built once, on construction, from
 * System.nanoTime written twice into a buffer two longs wide; the same array is returned each
 * call, the branch qualifier is empty and the format id is a fixed string's hash.
 */
package com.drabenix.server.datasources.file.manage;

import com.drabenix.server.datatypes.LongExtension;

import javax.transaction.xa.Xid;

public class FileSystemXid implements Xid {
	
	private byte[] m_globalId;	
	
	public FileSystemXid() {
		getGlobalTransactionId();
	}

	@Override
	public byte[] getBranchQualifier() {
		return new byte[0];
	}

	@Override
	public int getFormatId() {
		return "file-system".hashCode();
	}

	@Override
	public byte[] getGlobalTransactionId() {
		if(m_globalId == null) {
			final long value = System.nanoTime();
			m_globalId = new byte[LongExtension.LENGTH_IN_BYTES * 2];
			LongExtension.longToByte(value, m_globalId, 0);
			LongExtension.longToByte(value, m_globalId, LongExtension.LENGTH_IN_BYTES);
		}
		return m_globalId;
	}
}
