/*
 * Decodes a navigation map packet into a 24-bit key mask and two parallel arrays of target types
 * and ids, one entry per set mask bit as counted by Utilities.bitsInNavigationMap. A slot is free
 * while its component id is -1, and reset returns it there for reuse by the pool that owns it.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

public class NavigationMap implements IPoolable
{
	public int iComponentId = -1;
	public boolean isImpressionMap;
	public int iMask;
	public int[] iTargetIds;
	public int[] iTargetTypes;
	
	public void initialise(int componentId,boolean isImpressionMap,PUPRawPacket navigationMapPacket) throws BiNuException
	{
		ByteBuf byteBuffer = MainPool.getByteBuffer();
		try
		{
			this.iComponentId = componentId;
			this.isImpressionMap = isImpressionMap;
			byteBuffer.initialise(navigationMapPacket.getBytes());
			byteBuffer.readBits(4);
			byteBuffer.readBits(16);
			byteBuffer.readBits(1);	
			// After 21 skipped header bits comes the 24-bit key mask.
			this.iMask = byteBuffer.readBits(24);
			int numTargets = Utilities.bitsInNavigationMap(iMask);
			
			iTargetIds = new int[numTargets];
			iTargetTypes = new int[numTargets]; 
			// The id width is sent minus 4, so the 4-bit field gives 4 to 19 bits; 6 means 10-bit
			// ids.
			int fldSize = byteBuffer.readBits(4);
			fldSize += 4;
			
			int key = -1; // deal with first loop
			for(int i = 0;i < numTargets;i++)
			{
				iTargetTypes[i] = byteBuffer.readBits(2);
				iTargetIds[i] = byteBuffer.readBits(fldSize);
				
				key = mappingKey(key + 1);
			}
		}
		catch (BiNuException pe)
		{
			throw pe; 
		}
		catch (OutOfMemoryError oom)
		{
			throw oom; 
		}
		finally
		{
			MainPool.returnByteBuffer(byteBuffer);
		}
	}
		
	public boolean isFree()
	{
		return iComponentId == -1;
	}

	public boolean inUse()
	{
		return !isFree();
	}
	
	@Override
	public void reset() 
	{
		this.isImpressionMap = false;
		this.iComponentId = -1;
		this.iMask = 0;
		this.iTargetIds = null;
		this.iTargetTypes = null;
	}
	
	/**
	 * Returns the index, counted from bit 23 as 0, of the first set mask bit at or after aIndx;
	 * mask 0x500000 with aIndx 0 gives 1.
	 */
	private int mappingKey(int aIndx)
	{
		// Calculate the next key to map on

		// This is to convert a key index into a key.
		int bits = 0x00800000 >> aIndx;
			
		while((iMask & bits) == 0)
		{			
			bits >>= 1;
			aIndx++;					
		}
		
		return aIndx;		
	}
}
