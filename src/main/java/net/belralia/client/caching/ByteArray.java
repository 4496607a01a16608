/*
 * Reusable byte buffer whose logical length iLen is kept apart from the capacity of iBytes, so a
 * pooled instance can hold shorter data without reallocating.
 */
package net.belralia.client.caching;

import net.belralia.shared.IPoolable;

public class ByteArray implements IPoolable
{

	public int iLen = 0;
	public byte iBytes[];
	
	
	public ByteArray()
	throws OutOfMemoryError
	{
		this(100);	
	}
	
	public ByteArray(int aInitialSize)
	throws OutOfMemoryError
	{
		try
		{
			iBytes = new byte[aInitialSize];
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
	}
	
	/**
	 * Replaces iBytes only when aLen exceeds its capacity, and drops the old contents when it
	 * does; iLen changes only if no allocation failed.
	 */
	public void initialise(int aLen)
	{
		boolean done = false;
		
		try
		{
			if (aLen > iBytes.length)
			{
				iBytes = new byte[aLen];
			}

			done = true;
		}
		catch (OutOfMemoryError e)
		{
			throw e;			
		}
		finally
		{
			if (done)
				iLen = aLen;
		}
	}
	
	public void reset()
	{
		iLen = 0;
	}	
}
