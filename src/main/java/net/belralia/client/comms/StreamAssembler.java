/*
 * Assembles the incoming stream into whole objects and passes each to CommsSys. Partitioned
 * payload packets are joined part by part into a single packet, then sent out by payload type;
 * compressed payloads are unzipped and fed back into CommsSys as raw bytes. Impressions and
 * segments are built on two stacks, each created with ADTStack(2). A three-state machine (idle,
 * assembling impression, assembling segment) decides whether incoming nav maps and geometry go to
 * the top impression or the top segment. The public methods synchronize on the instance, so packet
 * events are applied one at a time.
 */
package net.belralia.client.comms;

import net.belralia.client.ADTStack;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Utilities;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class StreamAssembler
{
    private ADTStack impressionConstructionStack;
	private ADTStack segmentConstructionStack;
	/**
	 * The state before the most recent transition; segmentCompleted swaps it back in so an
	 * enclosing impression resumes.
	 */
	private volatile int lastState;
	private volatile int currentState;
	/**
	 * The partly assembled partitioned payload, or null when no assembly is in progress.
	 */
	private PUPPayloadPacket constructionPacket;
	private CommsSys commsSys;
	
	private final static int IDLE = 0;
	private final static int ASSEMBLING_IMPRESSION = 1;
	private final static int ASSEMBLING_SEGMENT = 2;

    public StreamAssembler( CommsSys commSystem )
    {
        commsSys = commSystem;
		impressionConstructionStack = new ADTStack(2);
		segmentConstructionStack = new ADTStack(2);
		lastState = IDLE;
		currentState = IDLE;
    }
    
    /**
     * Drops all partial impressions, segments and payload parts and returns to IDLE.
     */
    public synchronized void reset()
    {
		impressionConstructionStack.reset();
		segmentConstructionStack.reset();
        logMessage("StreamAssembler stacks reset OK");
		constructionPacket = null;
		lastState = IDLE;
		currentState = IDLE;
    }

    public synchronized void payloadPacketReceived( PUPPayloadPacket packet )
        throws BiNuException
	{
        try
        {
            // Unpartitioned payloads skip assembly and are dispatched at once.
            if( !packet.iIsPartitioned )
		    {
			    raisePayloadEvent(packet);
		    }
		    else
		    {
                if( constructionPacket == null )
                {
                    // Only part 0 can start an assembly; a later part that arrives with nothing in
                    // progress is dropped.
                    if( packet.iPartIndx == 0 )
                        constructionPacket = packet;
                    else
                        logMessage("Received and ignored payload id " + packet.iId + " part " + packet.iPartIndx);
                }
                else
			    {
                    if (packet.iId == constructionPacket.iId)
			        {
                        // Parts must arrive strictly in order. An out-of-sequence part is
                        // discarded, but the partial assembly is kept so the expected part can
                        // still follow.
                        if (packet.iPartIndx == constructionPacket.iPartIndx + 1)
                        {
                            logMessage("Received payload id " + packet.iId + " part " + packet.iPartIndx +
                                        " of " + constructionPacket.iNumParts);
                            
                            // copy all but payload length and payload data from construction packet
                            packet.iNumParts    = constructionPacket.iNumParts;
                            // The header fields come from the part-0 packet, so later parts need
                            // only carry their own data.
                            packet.iWidth       = constructionPacket.iWidth;
                            packet.iHeight      = constructionPacket.iHeight;
                            packet.iIsHighColor = constructionPacket.iIsHighColor;
                            packet.iUsesAlpha   = constructionPacket.iUsesAlpha;
                            packet.iPayloadType = constructionPacket.iPayloadType;
                
                            // concatenate payload lengths & data and replace into new packet
                            packet.iPayloadLength += constructionPacket.iPayloadLength;
                            // Example: parts of 100, 100 and 50 bytes give 200 bytes after part 1
                            // and 250 after part 2. The copies use the arrays' own lengths, so
                            // each part's iPayloadData length must equal its iPayloadLength, or
                            // arraycopy throws.
                            byte[] newData = new byte[packet.iPayloadLength];
                            System.arraycopy(constructionPacket.iPayloadData, 0, newData, 0,
                                constructionPacket.iPayloadData.length);
                            System.arraycopy(packet.iPayloadData, 0, newData, constructionPacket.iPayloadData.length,
                                packet.iPayloadData.length);
                            packet.iPayloadData = newData;
                
                            // With iNumParts 3, part index 2 completes the payload; otherwise the
                            // merged packet becomes the new base for the next part.
                            if (packet.iPartIndx == constructionPacket.iNumParts - 1)
                                raisePayloadEvent(packet); // assembly complete
                            else
                                constructionPacket = packet;
                        }
                        else
                            logMessage("Received part out of sequence payload id " + packet.iId + " part " + packet.iPartIndx +
                                        " of " + packet.iNumParts + " discarding");
                        
                    }
                    else 
                    {
                        // A part 0 with a new id abandons the current assembly and starts over
                        // with the new payload.
                        if (packet.iPartIndx == 0)
                        {
                            logMessage("Received new payload id " + packet.iId + " discarding existing");
                            constructionPacket = packet;
                        }
                        else
                            logMessage("Received and ignored payload id " + packet.iId + " part " + packet.iPartIndx);
                        
                    }
                }
			}
            return;
        }
        catch( OutOfMemoryError oom )
        {
            // Logged before rethrowing so the failure shows in the comms log; the error itself
            // still propagates.
            logMessage("OOM in stream assembler payload");
            throw oom;
        }
        catch( BiNuException gse )
        {
            throw gse;
        }
    }

	public synchronized void impressionStarted( PUPRawPacket rawPacket )  
        throws BiNuException
    {
        logMessage("impression : " + rawPacket.iId + " started. startPacket = " + rawPacket.iTypeCode +
                   " sub = " + rawPacket.iSubType );
        // When the stack is full, the impression is dropped and the state is unchanged, so later
        // nav maps go to whatever was already on top.
        if (impressionConstructionStack.isFull())
        {
            logMessage("Could not add new impression to construction stack - stack is full");
        }
        else
        {
            Impression newImpression = new Impression( rawPacket );
            impressionConstructionStack.push( rawPacket.iId, newImpression );
            // Saving the prior state lets a nested segment's completion restore this impression
            // state.
            lastState = currentState;
            currentState = ASSEMBLING_IMPRESSION;
        }
    }

    public synchronized void navMapReceived( PUPRawPacket rawPacket )
    {
        // Nav maps go to the object on top of the stack for the current state; in IDLE they are
        // only logged.
        switch (currentState)
        {
            case IDLE:
                logMessage("Navmap received in IDLE state - parent unknown");
                break;

            case ASSEMBLING_IMPRESSION:
                {
                    Object object = impressionConstructionStack.peek();
                    Impression impression = (Impression)object;
                    // peek can yield null when the stack is empty, so the cast result is checked
                    // before use.
                    if( impression != null )
                        impression.addNavMap( rawPacket );
                }
                break;

            case ASSEMBLING_SEGMENT:
                {
                    // deal with segment
                    Object object = segmentConstructionStack.peek();
                    SegmentBase segment = (SegmentBase)object;
                    if( segment != null )
                        segment.addNavMap( rawPacket );
                }
                break;

        }	
    }
    
    public synchronized void geometryDefinitionReceived( PUPRawPacket rawPacket )
    {
        // Same routing as navMapReceived, for geometry definitions.
        switch (currentState)
        {
            case IDLE:
                logMessage("Geometry received in IDLE state - parent unknown");
                break;

            case ASSEMBLING_IMPRESSION:
                {
                    Object object = impressionConstructionStack.peek();
                    Impression impression = (Impression)object;
                    if( impression != null )
                        impression.addGeometryDefinition( rawPacket );
                }
                break;

            case ASSEMBLING_SEGMENT:
                {
                    // deal with segment
                    Object object = segmentConstructionStack.peek();
                    SegmentBase segment = (SegmentBase)object;
                    if( segment != null )
                        segment.addGeometryDefinition( rawPacket );
                }
                break;

        }	
    }

    public synchronized void impressionCompleted( int referencedImpressionId, int flags )  
        throws BiNuException
    {
        Impression referencedImpression = null;
         
        // Pops until the matching id is found, so impressions stacked above it are discarded. If
        // none matches, the stack ends up empty and only a log line is written.
        Object object = impressionConstructionStack.popObject();

        while (object != null)
        {
            referencedImpression = (Impression)object;

            if (referencedImpression.iId == referencedImpressionId)
                break;
            else
            {
                referencedImpression = null;
                object = impressionConstructionStack.popObject();
            }
        }
        
        if (referencedImpression != null)
        {

            // Bit 0x10 of flags marks a text-entry impression; for example, flags 0x12 gives text
            // entry and 0x02 gives standard.
            boolean isTextEntry = ((flags & 0x10) != 0);
            
            if (isTextEntry)
                referencedImpression.iImpressionSubType = ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY;
            else
                referencedImpression.iImpressionSubType = ClientEnumerations.IMPRESSION_TYPE_STANDARD;

            lastState = currentState;
            // Unlike segmentCompleted, this always returns to IDLE rather than to the saved state.
            currentState = IDLE;
            commsSys.impressionReceived( referencedImpression );
        }
        else
        {
            logMessage("Impression Id : " + referencedImpressionId + " completed w/o active impression known" + "\n");
        }
    }
    
    public synchronized void segmentStarted( PUPRawPacket rawPacket )
        throws BiNuException
	{
     try
     {
		if (segmentConstructionStack.isFull())
		{
			logMessage("Could not add new segment to construction stack - stack is full");
		}
		else
		{
			// Utilities.createSegment may return null; the segment is then ignored and the state
			// stays as it was.
			SegmentBase newSegment = Utilities.createSegment(rawPacket);
			if (newSegment != null)
			{
				segmentConstructionStack.push(rawPacket.iId, newSegment);
				lastState = currentState;
				currentState = ASSEMBLING_SEGMENT;
			}
		}
     }
     catch( BiNuException gse )
     {
        throw gse;
     }
	}

	public synchronized void segmentArtifactReceived( PUPRawPacket rawPacket )	
	{
		// Artifacts always go to the top segment, whatever currentState is.
		Object object = segmentConstructionStack.peek();
		SegmentBase segmentBase = (SegmentBase)object;
		if (segmentBase != null)
		{
			segmentBase.addRawPacket( rawPacket );
		}
		else
        {
			logMessage("Artifact packet received w/o active segment known");
        }
	}

    public synchronized void segmentCompleted( int referencedSegmentId )
        throws BiNuException
	{
		SegmentBase referencedSegment = null;

		// Same pop-until-match search as impressionCompleted, discarding unmatched segments above
		// the target.
		Object object = segmentConstructionStack.popObject();

		while (object != null)
		{
			referencedSegment = (SegmentBase)object;

			if (referencedSegment.getId() == referencedSegmentId)
				break;
			else
			{
				referencedSegment = null;
				object = segmentConstructionStack.popObject();
			}
		}

		if (referencedSegment != null)
		{
			// Swaps the two states. Example: impression started (IDLE→IMPRESSION), segment started
			// (IMPRESSION→SEGMENT), segment completed puts currentState back to IMPRESSION, so
			// later nav maps reach the impression again.
			int tState = lastState;
			lastState = currentState;
			currentState = tState;
            commsSys.segmentReceived( referencedSegment );
		}
		else
		{
			logMessage("*** Segment Id : " + referencedSegmentId + " completed w/o active segment known" + "\n"); 
		}
	}


    private synchronized void raisePayloadEvent (PUPPayloadPacket payloadPacket) 
		throws BiNuException
	{
        // Cleared before dispatch, so a dispatch that throws still leaves no stale partial
        // payload.
        constructionPacket = null;
		
		// Checked in order: image, text, compressed packets, audio. Any other type throws
		// ERROR_INVALID_PAYLOAD_TYPE.
		if( payloadPacket.isImage() )
		{
			commsSys.imageReceived( payloadPacket );
		}
		else if( payloadPacket.isText() )
		{
			commsSys.textPayloadReceived( payloadPacket );
		}
		else if( payloadPacket.isCompressedPackets() )
		{
			inflatePacketPayload(payloadPacket);
		}
		else if( payloadPacket.isAudio() )
		{
			commsSys.audioPayloadReceived( payloadPacket );
		}
		else
        {
		    throw new BiNuException( ErrorCodes.ERROR_INVALID_PAYLOAD_TYPE );
        }
	}
	
	
	private synchronized void inflatePacketPayload( PUPPayloadPacket payloadPacket )
	throws BiNuException		
	{
		// A null result from unzip means nothing is passed on.
		byte [] expandedPayload = Utilities.unzip(payloadPacket.iPayloadData);
		
		if (expandedPayload != null)
		{
			commsSys.processBytes( expandedPayload, expandedPayload.length );
		}
	}

	private void logMessage( String message )
    {
        // Tags each message with this class's name for the comms log.
        commsSys.logCommsMessage( this.getClass().getName(), message );
    }
    




}
