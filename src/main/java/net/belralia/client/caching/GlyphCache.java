/*
 * Keeps raw glyph packets by integer id, tracks which ids have been persisted, and inflates them
 * on demand into reusable Glyph objects. Each id maps to a two-level array: id 257 goes to
 * subcache 2, slot 57. Each retrieveGlyph call first searches a fixed ring buffer of inflated
 * glyphs. On a miss it inflates the raw packet into the next ring slot, overwriting whatever glyph
 * is there. Inflation expands each packed byte into four alpha-only pixels using a 256-entry
 * table. Every instance method except inflateGlyph is synchronized, and inflateGlyph is only
 * called from retrieveGlyph.
 */
package net.belralia.client.caching;

import java.lang.reflect.Array;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.client.Glyph;
import net.belralia.client.Statistics;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ErrorCodes;

public class GlyphCache
{

	/**
	 * summary lookup for inflated px data
	 */
	private static int[][] glyphInflationLookup;

	/**
	 * pixel value for each 2-bit code; code 0 stays fully transparent
	 */
	private static int alphas[] = new int[4];

	static
	{
		alphas[1] = 0x56 << 24;
		alphas[2] = 0xAC << 24;
		alphas[3] = 255 << 24;
	}

	/**
	 * Counts slot reuses in the ring buffer, where an inflated glyph replaced an earlier one.
	 */
	private int cntInflatedGlyphSwaps = 0;
	private int cntInflatedGlyphsInBuffer = 0;
	private int cntInflatedGlyphsTotal = 0;
	private int currentSize;
	private long totalInflatedBytes;
	/**
	 * total size in bytes of the raw glyph packets added
	 */
	private long totalRawBytes;
	/**
	 * last inserted glyph, whether persisted or not
	 */
	private int lastInsertionPointer;
	/**
	 * last contiguous glyph persisted to store
	 */
	private int commitPointer;
	/**
	 * Capacity of the ring buffer of inflated glyphs.
	 */
	private int bufferSize;

	// cache architecture: 1 array container of n array subcaches

	/**
	 * max number of subcaches on heap
	 */
	private int mxSubCaches;
	/**
	 * size in glyphs of every subcache
	 */
	private int szSubCache;
	private PUPRawPacket[][] subCaches;
	private int mxRawGlyphs;
	private int glyphBufferInsertionPointer;
	private Glyph glyphBuffer[];

	public GlyphCache()
	{
		lastInsertionPointer = -1;
		commitPointer = -1;
		bufferSize = AppParameters.GLYPH_CACHE_MAX_SIZE;

		mxSubCaches = AppParameters.MAX_RAW_GLYPH_SUB_CACHES;
		szSubCache = 100;
		subCaches = new PUPRawPacket[mxSubCaches][szSubCache];

		// Ids from 0 to mxRawGlyphs - 1 are accepted; with n subcaches of 100 that is 0 to n*100 -
		// 1.
		mxRawGlyphs = mxSubCaches * szSubCache;

		// Starts at -1 so the first pre-increment in retrieveGlyph lands on slot 0.
		glyphBufferInsertionPointer = -1;
		glyphBuffer = new Glyph[bufferSize];
		glyphInflationLookup = make();
	}

	/**
	 * Adding to an occupied slot replaces the packet without growing currentSize, so isFull counts
	 * distinct slots. A negative id such as -1 maps to subcache 0, slot -1, and is rejected by the
	 * slot check with the same cache-full error.
	 */
	public synchronized boolean addGlyph(int aIndex, PUPRawPacket aPkt)
			throws BiNuException, OutOfMemoryError
	{
		try
		{
			if (isFull())
				throw new BiNuException(ErrorCodes.ERROR_GLYPH_CACHE_FULL);

			final int idxSubCache = mapGlyphIdToSubCacheIndex(aIndex);
			final int idxGlyph = mapGlyphIdToIndex(aIndex);

			if (idxSubCache < 0 || idxSubCache >= subCaches.length)
			{
				logMessage("!!WARNING!! invalid subcache index (" + idxSubCache
						+ ") glyph " + aIndex);
				throw new BiNuException(ErrorCodes.ERROR_GLYPH_CACHE_FULL);
			}

			PUPRawPacket[] subCache = subCaches[idxSubCache];
			if (subCache == null)
			{
				subCaches[idxSubCache] = new PUPRawPacket[szSubCache];
			}

			if (idxGlyph < 0 || idxGlyph >= subCache.length)
			{
				logMessage("!!WARNING!! invalid glyph index (" + idxGlyph
						+ ") glyph " + aIndex);
				throw new BiNuException(ErrorCodes.ERROR_GLYPH_CACHE_FULL);
			}

			PUPRawPacket rawGlyph = subCache[idxGlyph];

			if (rawGlyph == null)
				currentSize++;

			subCache[idxGlyph] = aPkt;

			totalRawBytes += (aPkt.getBytes().length);

			lastInsertionPointer = aIndex;

			// A persisted packet moves the commit pointer up to its own id, whatever the gap.
			if (aPkt.persisted)
			{
				commitPointer = lastInsertionPointer;
			}
			// a glyph below the commit pointer arrived out of sequence
			else if (aIndex < commitPointer)
			{
				// Example: commitPointer 40, unpersisted glyph 35 arrives, commitPointer becomes
				// 34 so glyph 35 onward counts as outstanding.
				commitPointer = aIndex - 1;

				logMessage("Glyph " + aIndex
						+ " arrived out of sequence : reset commitPointer to "
						+ commitPointer);

			}
			return true;
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (BiNuException e)
		{
			throw e;
		}
	}

	/**
	 * Every pooled glyph in the ring is reset before its slot is cleared.
	 */
	public synchronized void clear()
	{
		totalRawBytes = 0;
		totalInflatedBytes = 0;

		int i, j;
		// nullify each element
		PUPRawPacket subCache[];
		for (i = 0; i < mxSubCaches; ++i)
		{
			subCache = subCaches[i];

			for (j = 0; j < szSubCache; ++j)
			{
				subCache[j] = null;
			}
		}

		currentSize = 0;
		glyphBufferInsertionPointer = -1;
		int sz = bufferSize;
		Glyph g;

		for (i = 0; i < sz; ++i)
		{
			g = glyphBuffer[i];

			if (g != null)
				g.reset();
			glyphBuffer[i] = null;
		}

		lastInsertionPointer = -1;
		commitPointer = -1;

		System.gc();
	}

	/**
	 * Compares against the total slot count, so it can only be true once every slot in every
	 * subcache holds a packet.
	 */
	public synchronized boolean isFull()
	{
		return currentSize == mxRawGlyphs;
	}

	public synchronized int getSize()
	{
		return currentSize;
	}

	public synchronized int getCommitPointer()
	{
		return commitPointer;
	}

	public synchronized void setCommitPointer(int aCommitPointer)
	{
		commitPointer = aCommitPointer;
	}

	public synchronized int getLastInsertionPointer()
	{
		return lastInsertionPointer;
	}

	public synchronized boolean hasOutstandingCommits()
	{
		return commitPointer < lastInsertionPointer;
	}

	/**
	 * Example: last insertion 120 and commit 100 give 20; both at -1 after clear give 0.
	 */
	public synchronized int getOutstandingCommitCount()
	{
		return lastInsertionPointer - commitPointer;
	}

	/**
	 * Returns null when the id is out of range or no raw packet is stored for it. A hit in the
	 * ring buffer skips inflation entirely.
	 */
	public synchronized Glyph retrieveGlyph(int aIndex)
	throws BiNuException, Exception, OutOfMemoryError
	{
		Glyph glyph = null;
		PUPTxtImgPacket txtImgPkt = null;

		try
		{
			// check in buffer
			glyph = getGlyphFromBuffer(aIndex);

			if (glyph == null)
			{
				if (checkIndex(aIndex))
				{
					PUPRawPacket rawGlyph = _getRawGlyph(aIndex);
					if (rawGlyph != null)
					{
						txtImgPkt = (PUPTxtImgPacket) rawGlyph.inflate();

						++cntInflatedGlyphsTotal;

						// next position in the ring buffer
						glyphBufferInsertionPointer = ++glyphBufferInsertionPointer
								% bufferSize;

						Glyph currentOccupant = glyphBuffer[glyphBufferInsertionPointer];

						if (currentOccupant == null)
						{
							currentOccupant = new Glyph();
							glyphBuffer[glyphBufferInsertionPointer] = currentOccupant;

							++Statistics.numberInflatedGlyphs;
							++cntInflatedGlyphsInBuffer;
						}
						else
						{
							// The displaced glyph is reused in place, so its byte size leaves the
							// running total before the new data is counted.
							++cntInflatedGlyphSwaps;

							totalInflatedBytes -= (currentOccupant.sizeInBytes());
						}

						// initialise the glyph for re/use
						inflateGlyph(txtImgPkt, currentOccupant, 0);
						totalInflatedBytes += (currentOccupant.sizeInBytes());
						glyph = currentOccupant;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			logMessage("OOM retrieving glyph id " + aIndex);
			logMessage("Total raw glyph size = " + totalRawBytes + " bytes");
			logMessage("Total inflated glyph size = " + totalInflatedBytes
					+ " bytes");

			throw e;
		}
		catch (BiNuException e)
		{
			throw e;
		}
		finally
		{
			// The inflated packet is needed only while copying, so it goes back to the pool even
			// when inflation fails.
			if (txtImgPkt != null)
			{
				MainPool.returnTxtImgPacket(txtImgPkt);
			}
		}

		return glyph;
	}

	/**
	 * Builds a new pooled Glyph from aGlyph and the colour instead of changing the cached glyph,
	 * so ring buffer contents stay uncoloured.
	 */
	public synchronized Glyph retrieveColouredGlyph(Glyph aGlyph, int aColour)
	throws BiNuException, OutOfMemoryError
	{
		try {
			Glyph temp = MainPool.getGlyph();
			temp.initialise(aGlyph, aColour);
			return temp;
		}
		catch (BiNuException e) {
			throw e;
		}
	}

	public synchronized PUPRawPacket getRawGlyph(int aIndex)
	throws Exception
	{
		return _getRawGlyph(aIndex);
	}

	/**
	 * Integer division truncates toward zero, so ids -1 to -99 also map to subcache 0.
	 */
	private synchronized int mapGlyphIdToSubCacheIndex(int aIndex)
	{
		return aIndex / szSubCache;
	}

	private synchronized int mapGlyphIdToIndex(int aIndex)
	{
		return aIndex % szSubCache;
	}

	/**
	 * Returns null when the subcache array or slot is empty. It throws for an out-of-range
	 * subcache or slot.
	 */
	private synchronized PUPRawPacket _getRawGlyph(int aIndex)
	throws Exception
	{
		PUPRawPacket temp = null;

		final int idxSubCache = mapGlyphIdToSubCacheIndex(aIndex);
		final int idxGlyph = mapGlyphIdToIndex(aIndex);

		if (idxSubCache < 0 || idxSubCache >= subCaches.length)
			throw new Exception("GlyphCache: invalid subcache index ("
					+ idxSubCache + ") glyph " + aIndex);

		PUPRawPacket[] subCache = subCaches[idxSubCache];

		if (subCache != null)
		{
			if (idxGlyph < 0 || idxGlyph >= subCache.length)
				throw new Exception("GlyphCache: invalid glyph index ("
						+ idxGlyph + ") glyph " + aIndex);

			temp = subCache[idxGlyph];
		}

		return temp;
	}

	/**
	 * Reads one byte of packed data per four pixels, in the order the bits appear. A non-zero
	 * aColour is ORed into each pixel, combining the colour with the alpha byte.
	 */
	private void inflateGlyph(PUPTxtImgPacket aTxtImg, Glyph aGlyph,
			int aColour)
	throws Exception, OutOfMemoryError
	{
		ByteBuf reusableByteBuffer = MainPool.getByteBuffer();

		try
		{
			aGlyph.initialise(aTxtImg);

			reusableByteBuffer.initialise(aTxtImg.iData.iBytes,
					aTxtImg.iData.iLen);

			int Byte;
			int[] pixels;
			UberIntArray array;
			int size = aGlyph.iData.length;

			// each byte holds 4 pixels of 2 bits each
			for (int i = 0; i < size; i += 4)
			{
				Byte = reusableByteBuffer.readBits(8);
				pixels = lookupPixelBytes(Byte);

				array = aGlyph.iData;

				if (array != null)
				{
					array
							.setElement(i, aColour == 0 ? pixels[0]
									: pixels[0] | aColour);
					try
					{
						array
								.setElement(
										i + 1,
										aColour == 0 ? pixels[1]
												: pixels[1] | aColour);
						array
								.setElement(
										i + 2,
										aColour == 0 ? pixels[2]
												: pixels[2] | aColour);
						array
								.setElement(
										i + 3,
										aColour == 0 ? pixels[3]
												: pixels[3] | aColour);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						// trailing pixels beyond the glyph data are ignored
					}
				}
			}

		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// The pooled ByteBuf is returned on every path, including exceptions.
			MainPool.returnByteBuffer(reusableByteBuffer);
		}
	}

	private synchronized Glyph getGlyphFromBuffer(int aIndex)
	{
		Glyph temp = null;

		int index = findGlyphIndex(aIndex);

		if (index != -1)
		{
			temp = glyphBuffer[index];
		}

		return temp;
	}

	/**
	 * Linear scan of the whole ring by glyph id, and the first match wins.
	 */
	private synchronized int findGlyphIndex(int aIndex)
	{
		int index = -1;
		int max = glyphBuffer.length;

		for (int i = 0; i < max; ++i)
		{
			if (glyphBuffer[i] != null && (glyphBuffer[i].iId == aIndex))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	private synchronized boolean checkIndex(int aIndex)
	{
		return (aIndex >= 0) && (aIndex < mxRawGlyphs);
	}

	private synchronized void logMessage(String aMsg)
	{
		Controller.logMessage("GlyphCache", aMsg);
	}

	/**
	 * An index outside 0 to 255 hits an array bounds error and yields null instead.
	 */
	private static int[] lookupPixelBytes(int i)
	{
		int[] pixels = (int[]) null;

		try
		{
			pixels = glyphInflationLookup[i];
		}
		catch (Exception e)
		{
			// unknown entry yields null
		}

		return pixels;
	}

	/**
	 * Exceptions are printed and swallowed, leaving any unfilled entries as zeros.
	 */
	private static int[][] make()
	{
		int[][] lookup = new int[256][4];

		try
		{
			for (int i = 0; i <= 255; ++i)
			{
				makePixels(i, lookup[i]);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return lookup;
	}

	private static int makePixel(int nextTwoBits)
	throws BiNuException
	{
		// Unreachable from makePixels, whose mask limits the value to 0 to 3.
		if (nextTwoBits < 0 || nextTwoBits > 3)
		{
			throw new BiNuException(ErrorCodes.ERROR_BAD_GLYPH_PIXEL_BIT_VALUE,
					"makeBits received twoBits = " + nextTwoBits);
		}

		return alphas[nextTwoBits];
	}

	/**
	 * Reads bit pairs from the most significant end: with four pixels rShift starts at 6. Example:
	 * 0x1B is 00 01 10 11, giving alphas[0], alphas[1], alphas[2], alphas[3].
	 */
	private static void makePixels(int pixelByte, int[] pixels)
	throws Exception
	{
		int nextTwoBits;
		int rShift = (pixels.length * 2) - 2;

		for (int i = 0; i < pixels.length; ++i)
		{
			nextTwoBits = (pixelByte >> rShift) & 0x03;
			pixels[i] = makePixel(nextTwoBits);
			rShift -= 2;
		}
	}
}
