package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.ByteBuf;

/**
 * Static queue that collects incoming bytes and turns them into PUPPackets one at a time; it is
 * not thread safe.
 */
public class PacketQueue
{
    /*-----------------------------------------------------------------------
     * A circular buffer.
     *-----------------------------------------------------------------------*/
    private static class CircularBuf
    {
        private int iGetPos;
        private int iPutPos;
        private byte[] iBuf;

        public CircularBuf (int iSize)
        {
            this.iBuf = new byte[iSize];
            this.reset();
        }

        public void reset ()
        {
            this.iGetPos = 0;
            this.iPutPos = 0;
        }

        /**
         * The buffer is treated as empty when get and put positions are equal.
         */
        private int bytes ()
        {
            int lBytes = this.iPutPos - this.iGetPos;
            if (lBytes < 0)
            {
                lBytes += this.iBuf.length;
            }
            return lBytes;
        }

        /*-----------------------------------------------------------------------
         * Append to the end of the buffer.
         * If there is not enough free space then something is not right so
         * throw an exception.
         *-----------------------------------------------------------------------*/
        public void append (byte[] aData, int aLen)
            throws BiNuException
        {
            if (aData != null)
            {
                // One byte always stays free: a full buffer would make put equal get, which
                // bytes() reads as empty.
                if (aLen >= this.iBuf.length - this.bytes())
                {
                    throw new BiNuException(ErrorCodes.ERROR_BUFFER_OVERFLOW);
                }

                try
                {
                    if (iPutPos + aLen <= iBuf.length)
                    {
                        System.arraycopy(aData, 0, this.iBuf, this.iPutPos, aLen);
                    }
                    else
                    {
                        // copy to end of buf
                        int lLen1 = this.iBuf.length - this.iPutPos;
                        System.arraycopy(aData, 0, this.iBuf, this.iPutPos, lLen1);
                        // copy remainder to start of buf
                        System.arraycopy(aData, lLen1, this.iBuf, 0, aLen - lLen1);
                    }
                    // Wraps to 0 when the copy ends exactly at the array end.
                    this.iPutPos = (this.iPutPos + aLen) % this.iBuf.length;
                }
                catch (OutOfMemoryError oom)
                {
                    throw oom;
                }
            }
        }

        /*-----------------------------------------------------------------------
         * Peek from the front of the buffer.
         *-----------------------------------------------------------------------
         * Does not disturb the buffer's Get Position.
         * There may not be a whole packet in the buffer yet so we need to ensure
         * that we do not copy beyond the bytes available.
         * Bytes are always copied to the start of aDestBuf, so the whole of it
         * is available; aDestBufPutPos, the count that the last peek copied,
         * only tells when that peek already filled it.
         * Returns the number of bytes that were copied.
         *-----------------------------------------------------------------------*/
        public int peekBytes (byte[] aDestBuf, int aDestBufPutPos)
            throws BiNuException
        {
            int lBytesCopied;

            /*-----------------------------------------------------------------------
             * total bytes available
             *-----------------------------------------------------------------------*/
            int lNAvail = this.bytes();
            if (lNAvail > 0)
            {
                int lNDestBuf;

                // space available in dest buf
                lNDestBuf = (aDestBufPutPos == aDestBuf.length) ? 0 : aDestBuf.length;
                // Thrown when the linear buffer is full and still holds no complete packet.
                if (lNDestBuf <= 0)
                {
                    throw new BiNuException(ErrorCodes.ERROR_LINEAR_BUFFER_TOO_SMALL);
                }

                try
                {
                    // exact # bytes to copy
                    lBytesCopied = (lNAvail < lNDestBuf) ? lNAvail : lNDestBuf;
                    // Wrapped data is copied in two parts so the destination holds contiguous
                    // bytes.
                    if (this.iGetPos + lBytesCopied <= this.iBuf.length)
                    {
                        System.arraycopy(this.iBuf, this.iGetPos, aDestBuf, 0, lBytesCopied);
                    }
                    else
                    {
                        // copy to end of buf
                        int lLen1 = this.iBuf.length - this.iGetPos;
                        System.arraycopy(this.iBuf, this.iGetPos, aDestBuf, 0, lLen1);
                        // copy remainder from start of buf
                        System.arraycopy(this.iBuf, 0, aDestBuf, lLen1, lBytesCopied - lLen1);
                    }
                }
                catch (OutOfMemoryError oom)
                {
                    throw oom;
                }
            }
            else
            {
                lBytesCopied = 0;
            }

            return lBytesCopied;
        }

        /**
         * Advances past consumed bytes; aIncr must not exceed bytes(), or the positions become
         * invalid.
         */
        public void incrGetPos (int aIncr)
        {
            this.iGetPos = (this.iGetPos + aIncr) % this.iBuf.length;
        }
    }

    // input data
    private static CircularBuf iCircularBuf;

    // Temp mem to dig out the next packet from circular buffer
    private static int iLinearBufPutPos;
    private static byte[] iLinearBuf;

    // ByteBuf wrapper around the linear buffer to create packets
    private static ByteBuf iByteBuf;


    static
    {
        // 32 KB circular store and 16 KB linear buffer; a packet larger than 16 KB can never be
        // parsed.
        iCircularBuf = new CircularBuf(0x8000);
        iLinearBuf = new byte[0x4000];
        iByteBuf = new ByteBuf(iLinearBuf);
    }

    /*-----------------------------------------------------------------------
     * Reset or initialise the packet queue
     *-----------------------------------------------------------------------*/
    public static void reset ()
    {
        iLinearBufPutPos = 0;
        iCircularBuf.reset();
    }

    /*-----------------------------------------------------------------------
     * Try to create a PUPPacket from some (hopefully) queued bytes.
     *-----------------------------------------------------------------------
     * If we have enough bytes then a PUPPacket object is created and returned.
     *-----------------------------------------------------------------------*/
    public static PUPPacket getPacket ()
        throws BiNuException, OutOfMemoryError
    {
        PUPPacket lPkt;

        // read data into intermediate buffer
        iLinearBufPutPos = iCircularBuf.peekBytes(iLinearBuf, iLinearBufPutPos);
        if (iLinearBufPutPos == 0)
        {
            lPkt = null;
        }
        else
        {
            // reset the bytebuf
            iByteBuf.reset(iLinearBufPutPos);
            lPkt = PUPPacket.make(iByteBuf);
            if (lPkt != null)
            {
                // if we created a pkt we have consumed bytes
                iCircularBuf.incrGetPos(lPkt.iLen);
                iLinearBufPutPos = 0;
            }
        }

        return lPkt;
    }

    /*-----------------------------------------------------------------------
     * add specified no bytes to circular buffer
     *-----------------------------------------------------------------------*/
    public static void addBytes (byte[] aData, int aLen)
        throws BiNuException, OutOfMemoryError
    {
        iCircularBuf.append(aData, aLen);
    }
}
