/*
 * Abstract base for cacheable components that hold raw protocol packets: the start packet plus
 * optional navigation-map and geometry packets, each attached by its add method and tested by its
 * has method. It also holds size, id and type, while subclasses define how a component turns into
 * bytes and back.
 */
package net.belralia.client;

import net.belralia.client.caching.ICacheable;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

public abstract class Component implements ICacheable
{
	public PUPRawPacket iStartPacketRaw;
	public int iWidth;
	public int iHeight;
	public int iId;
	public int iLogicalIndex;
	public int iType;

	public PUPRawPacket iNavMapPacketRaw;
	public PUPRawPacket iGeometryPacketRaw;

    public Component(int aType)
    {
		iType = aType;
		// -1 marks that no logical index is assigned; resetIndex restores this.
		iLogicalIndex = -1;
    }

    public void resetIndex()
    {
    	iLogicalIndex = -1;
    }
    
    public int getId()
    {
	return iId;
    }

    public void addNavMap(PUPRawPacket navMapPacketRaw)
    {
	iNavMapPacketRaw = navMapPacketRaw;
    }

	public void addGeometryDefinition(PUPRawPacket geometryPacketRaw)
	{
		iGeometryPacketRaw = geometryPacketRaw;
	}

    public boolean hasKeyMap()
    {
		// True once a non-null nav map packet has been attached.
		return iNavMapPacketRaw != null;
    }

	public boolean hasGeometryDefinition()
	{
		return iGeometryPacketRaw != null;
	}

    public abstract void load(byte[] bytes) throws BiNuException;
    public abstract byte[] getBytes() throws BiNuException;
    public abstract int getCacheGroupType();
}
