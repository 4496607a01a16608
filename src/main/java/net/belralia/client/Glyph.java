/*
 * Holds a glyph's bitmap as an UberIntArray of inner width times inner height ints, together with
 * its outer width and inner offset. One initialise reads the metrics from a text-image packet and
 * sizes a fresh array. The other copies another glyph and ORs a colour into every element, taking
 * its array from MainPool. reset clears the fields and hands the array back to MainPool only for
 * the colour-copy kind, which isPooledGlyphInstance records.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.caching.UberIntArray;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.IPoolable;

public class Glyph implements IPoolable
{
	// public region

	public Glyph() throws BiNuException
	{
	}
	
	public int getWidth()
	{
		return iWidth;
	}

    public long sizeInBytes()
	{
		// This is an estimate of four bytes per element plus 24; a 10 by 12 glyph gives 120*4+24 =
		// 504.
		return iData==null?24:(iData.length*4+24);
	}

    public void initialise(PUPTxtImgPacket aPkt) throws BiNuException
	{
		try
		{
			// set attributes
			
			isPooledGlyphInstance=false;
			
			iId = aPkt.iId;
			iWidth = aPkt.iOuterWidth;
			
			iInnerX = aPkt.iInnerX;
			iInnerY = aPkt.iInnerY;

			iInnerWidth = aPkt.iInnerWidth;
			iInnerHeight = aPkt.iInnerHeight;

			// create the uberints

			int size = iInnerWidth*iInnerHeight;
			
			// An array left from a previous use is reused and only re-initialised to the new size.
			if(iData==null)
			{
				iData = new UberIntArray(size);
			}
			
			iData.initialise(size);
		}
		catch(OutOfMemoryError oom)
		{
			// The error is rethrown unchanged, so callers still see the out-of-memory condition.
			throw oom;
		}
	}

	public void initialise(Glyph glyph, int aColor) throws BiNuException
	{
		isPooledGlyphInstance=true;
		
		iId = glyph.iId;
		iWidth = glyph.iWidth;
		
		iInnerX = glyph.iInnerX;
		iInnerY = glyph.iInnerY;

		iInnerWidth = glyph.iInnerWidth;
		iInnerHeight = glyph.iInnerHeight;

		
		// create the uberints

		int size = glyph.iData.length;
		
		if(iData==null)
		{
			iData = MainPool.getUberIntArray();
		}
		
		iData.initialise(size);
		
		
		for(int i=0; i<glyph.iData.length; i++)
		{
			int c = glyph.iData.getElement(i);
			
			// OR merges the colour bits into each element; any bit already set in the source stays
			// set.
			c = c | aColor;
			
			iData.setElement(i,c);
		}
	}


	@Override
	public void reset()
	{
		iId = -1;
		iWidth = 0;
		
		iInnerX =0 ;
		iInnerY=0;

		iInnerWidth=0;
		iInnerHeight=0;
		
		// Only arrays obtained from MainPool are returned to it; an array built from a packet is
		// just dropped with the reference.
		if (isPooledGlyphInstance)
		{
			MainPool.returnUberIntArray(iData);
		}
		
		iData = null;		
	}

	public void writeUberInts()
	{
		if (iData!=null)
		{
			for(int i=0; i<iData.length; i++)
			{
				int x = iData.getElement(i);
				System.out.print(Integer.toHexString(x) + " ");
			}
			
			System.out.println("");
		}
	}
	
	// public attributes

	public int			iId;
	public int			iInnerX;
	public int			iInnerY;
	public int			iInnerWidth;
	public int			iInnerHeight;
	public UberIntArray	iData;

	// private attributes

	private int			iWidth;
	
	private boolean		isPooledGlyphInstance;	
}
