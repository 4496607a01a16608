package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * The Service visual image component.
 */
public class Img
{
	// header size
	public final static int HEADER_SIZE = 7;

	/** The Image ID */
	public int iId;
	/** The Image data len */
	public int iDataLen;
	/** The Image width */
	public int iWidth;
	/** The Image height */
	public int iHeight;
	/** The Image is low/high colour (true = high colour) */
	public boolean iIsHighColor;
	/** The Image uses Alpha/Transparency */
	public boolean iUsesAlpha;
	/** The Image format */
	public int iFormat;
	/** The Image image data */
	public byte[] iImageData;
	/** The Image value map */
	public int[] iRGBA;

	/**
	 * Set only by inflate() after every pixel has been written, so a failed or half-done inflation
	 * can be retried.
	 */
	private boolean iInflated;

	/**
	 * Never set by the code shown, so isUnzipped() always returns false.
	 */
	private boolean iUnzipped;

	/**
	 * Construct the Img component.
	 * @param a_img_pkt The PUP Img packet.
	 */
	public Img(PUPPayloadPacket a_img_pkt)
	{
		iId = a_img_pkt.iId;
		iDataLen =  a_img_pkt.iPayloadLength;
		iWidth = a_img_pkt.iWidth;
		iHeight = a_img_pkt.iHeight;
		iIsHighColor = a_img_pkt.iIsHighColor;
		iUsesAlpha = a_img_pkt.iUsesAlpha;
		// Payload types outside 0 to 2 leave iFormat at its default of 0, which marks the image as
		// binu encoded.
		switch (a_img_pkt.iPayloadType)
		{
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
				iFormat = ClientEnumerations.IMAGE_FORMAT_BINU;
				break;
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
				iFormat = ClientEnumerations.IMAGE_FORMAT_JPEG;
				break;
			case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
				iFormat = ClientEnumerations.IMAGE_FORMAT_PNG;
				break;
		}
		iImageData = a_img_pkt.iPayloadData;
	}

	/**
	 * Is this a binu image.
	 * @return True if it is binu encoded.
	 */
	public boolean isBiNuEncoded()
	{
		return iFormat == ClientEnumerations.IMAGE_FORMAT_BINU;
	}

	/**
	 * Is this Image inflated from binu to RGBA format.
	 * @return True if it is.
	 */
	public boolean isInflated()
	{
		return iInflated;
	}

	/**
	 * Is this Image unzipped ready for inflation.
	 * @return True if it is.
	 */
	public boolean isUnzipped()
	{
		return iUnzipped;
	}

	/**
	 * Inflate this image from binu/compressed format into
	 * RGBA format if it was compressed.
	 * @return Flag to indicate if image was inflated or not.
	 * @throws BiNuException If there was a problem in the inflation process.
	 */
	public boolean inflate() throws BiNuException
	{
		boolean inflated = false;

		// Only binu images are turned into an RGBA map; JPEG and PNG keep their payload bytes. A
		// second call after a success does nothing and returns false.
		if (iFormat == ClientEnumerations.IMAGE_FORMAT_BINU && !iInflated)
		{
			// The pooled buffer is returned in the finally block on every path, including the
			// rethrown BiNuException.
			ByteBuf byteBuffer = MainPool.getByteBuffer();

			try
			{
				// time it
				long start = System.currentTimeMillis();

				// uncompress the image
				byte[] theData = hasValidDimensions() ? getData() : null;

				// Null when the dimensions are invalid or unzipping failed. Both cases count as a
				// failed inflation and return false without throwing.
				if (theData != null)
				{
					Statistics.numberImageInflations++;
					// allocate the pixel map

					iRGBA = new int[iWidth * iHeight];

					// do it
					byteBuffer.initialise(theData);
					// The pixel map is allocated before decoding, so if decoding throws, iRGBA is
					// left allocated but only partly filled.
					inflate(byteBuffer);
					long duration = (System.currentTimeMillis() - start);
					Statistics.totalTimeImageInflations += duration;
					iInflated = true;
					inflated = true;
				}
				else
				{
					Statistics.numberImageInflationsFailed++;
				}
			}
			catch (OutOfMemoryError err)
			{
				// Running out of memory is recorded and logged, not rethrown, so the caller sees
				// false.
				Statistics.numberOOMErrors++;
				Statistics.numberImageInflationsFailed++;
				logMessage("Failed to inflate binu image : " + iId + " not enough memory");
			}
			catch (BiNuException be)
			{
				Statistics.numberImageInflationsFailed++;
				throw be;
			}
			finally
			{
				MainPool.returnByteBuffer(byteBuffer);
			}
		}
		return inflated;
	}

	/**
	 * Raw size in bytes.
	 * @return The raw size.
	 */
	public int rawSizeInBytes()
	{
		return iImageData.length;
	}

	/**
	 * Return the current total size in bytes of this image.
	 * @return the size in bytes.
	 */
	public long totalSizeInBytes()
	{
		// size of this instance
		int size = 22;

		// if is binu add on rgba map
		if (iFormat == ClientEnumerations.IMAGE_FORMAT_BINU)
		{
			if (iRGBA == null)
			{
				size += 0;
			}
			else
			{
				// Four bytes per pixel in the RGBA map. For example, a 10 x 20 image adds 800
				// bytes to the base of 22.
				size += iRGBA.length * 4;
			}
		}
		return size;
	}

	/**
	 * Get an image format string.
	 * @param a_form The integer image format ID.
	 * @return The String representation of the image format.
	 */
	public static String getFormat(int a_form)
	{
		String form = null;
		switch (a_form)
		{
			case ClientEnumerations.IMAGE_FORMAT_BINU:
				form = "BINU";
				break;
			case ClientEnumerations.IMAGE_FORMAT_JPEG:
				form = "JPEG";
				break;
			case ClientEnumerations.IMAGE_FORMAT_PNG:
				form = "PNG";
				break;
		}
		return form;
	}

	// checks that the width and height give a pixel map that can be allocated
	private boolean hasValidDimensions()
	{
		// The product is taken in long so that a width times height past Integer.MAX_VALUE is
		// rejected before new int[iWidth * iHeight] can overflow.
		if (iWidth < 0 || iHeight < 0 || (long)iWidth * (long)iHeight > Integer.MAX_VALUE)
		{
			logMessage("Invalid binu image dimensions : " + iId);
			return false;
		}
		return true;
	}

	// returns the data to inflate, unzipped first if binu encoded
	private byte[] getData()
	{
		byte[] data = null;
		if (isBiNuEncoded())
		{
			data = uncompress();
		}
		else
		{
			data = iImageData;
		}
		return data;
	}

	private byte[] uncompress()
	{
		byte[] zdata = (byte[])null;
		try
		{
			// Any unzip failure becomes null, and inflate() reports that as a failed inflation,
			// not an exception.
			zdata = Utilities.unzip(iImageData);
		}
		catch(OutOfMemoryError oom)
		{
			Statistics.numberOOMErrors++;
			logMessage("Failed to unzip binu image : " + iId + " not enough memory");
		}
		catch (Exception c)
		{
			logMessage("Exception unzipping binu image : " + c.getMessage());
		}
		return zdata;
	}

	private void inflate(ByteBuf a_buf) throws BiNuException
	{
		try
		{
			if (iIsHighColor)
			{
				for (int i = 0; i < iHeight; i++)
				{
					for (int j = 0; j < iWidth; j++)
					{
						int rgba = inflateHighColorPixel(a_buf, iUsesAlpha);
						// Pixels are stored row-major. For example, in a 4-wide image, row 2
						// column 1 goes to index 9.
						iRGBA[(iWidth * i) + j] = rgba;
					}
				}
			}
			else
			{
				for (int i = 0; i < iHeight; i++)
				{
					for (int j = 0; j < iWidth; j++)
					{
						int rgba = inflateLowColorPixel(a_buf, iUsesAlpha);
						iRGBA[(iWidth * i) + j] = rgba;
					}
				}
			}
		}
		catch (BiNuException naex)
		{
			throw naex;
		}
	}

	/**
	 * Inflate a single high colour pixel (3 bits per colour component).
	 * @param a_buf The buffer containing the image data.
	 * @param a_is_alpha Flag to indicate if there is alpha data.
	 * @return The single full colour pixel value.
	 * @throws BiNuException If there was a problem.
	 */
	private int inflateHighColorPixel(ByteBuf a_buf, boolean a_is_alpha) throws BiNuException
	{
		return inflateColorPixel(a_buf, a_is_alpha, 3);
	}

	/**
	 * Inflate a single low colour pixel (2 bits per colour component).
	 * @param a_buf The buffer containing the image data.
	 * @param a_is_alpha Flag to indicate if there is alpha data.
	 * @return The single full colour pixel value.
	 * @throws BiNuException If there was a problem.
	 */
	private int inflateLowColorPixel(ByteBuf a_buf, boolean a_is_alpha) throws BiNuException
	{
		return inflateColorPixel(a_buf, a_is_alpha, 2);
	}

	/**
	 * Each pixel is read from the bit stream as r, g and b fields of a_bitlen bits each, followed
	 * by a 2-bit alpha index when alpha is used. For example, a high colour pixel with alpha uses
	 * 3 * 3 + 2 = 11 bits.
	 */
	private int inflateColorPixel(ByteBuf a_buf, boolean a_is_alpha, int a_bitlen) throws BiNuException
	{
		// read r component
		int r = a_buf.readBits(a_bitlen);

		// read g component
		int g = a_buf.readBits(a_bitlen);

		// read b component
		int b = a_buf.readBits(a_bitlen);

		int rgb = Utilities.makeColor(r, g, b);
		int rgba = rgb;

		if (a_is_alpha)
		{
			int alpha_index = a_buf.readBits(2);
			// A 2-bit index selects one of four entries in Utilities.cAlphaMap, and that entry is
			// OR-ed into the colour value.
			int alpha = Utilities.cAlphaMap[alpha_index];
			rgba |= alpha;
		}

		return rgba;
	}

	/**
	 * Logs a message.
	 * @param a_msg The message.
	 */
	private void logMessage(String a_msg)
	{
		Controller.logMessage(getClass().getName(), a_msg);
	}
}
