/*
 * Contract for objects that serialise to bytes and load back from them, each identified by an id
 * and tagged with one of five cache group constants.
 */
package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

public interface ICacheable
{
	public final static int CACHE_GROUP_PAYLOAD = 0;
	public final static int CACHE_GROUP_SEGMENT = 1;
	public final static int CACHE_GROUP_DICTIONARY = 2;
	public final static int CACHE_GROUP_IMPRESSION = 3;
	public final static int CACHE_GROUP_GLYPH = 4;
	
	public byte[] getBytes() throws BiNuException;

	public void load(byte bytes[]) throws BiNuException;

	public int getId();
	
	public int getCacheGroupType();
}
