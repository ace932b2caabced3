/*
 * Two shared constants answer the permission check: DENIED always returns false, ALLOWED always
 * true.
 */
package com.drabenix.server.lock;

public interface Lockable
{

	public static Lockable DENIED = new Lockable()
	{
		public boolean isAlowed()
		{
			return false;
		}
	};

	public static Lockable ALLOWED = new Lockable()
	{
		public boolean isAlowed()
		{
			return true;
		}
	};

	public boolean isAlowed();
}
