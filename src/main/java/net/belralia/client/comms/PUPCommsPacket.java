/*
 * Holds one decoded packet in general-purpose public slots for the receiving code to fill: type
 * codes, an id, seven ints, four booleans, a short, a long, and short, int, String and int-pair
 * arrays. reset returns every slot to a blank state so one instance can be reused, and toString
 * renders the slots as labelled lines. Until reset is first called, the fields hold Java defaults
 * (0, false, null) rather than the -1 markers.
 */
package net.belralia.client.comms;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.IPoolable;

public class PUPCommsPacket extends PUPPacket implements IPoolable
{
	// Representative contents of the packet to be set by receiving method
	public int iAuxType;
	public boolean iBool0;
	public boolean iBool1;
	public boolean iBool2;
	public boolean iBool3;
	public int iId;
	public int iInt0;
	public int iInt1;
	public int iInt2;
	public int iInt3;
	public int iInt4;
	public int iInt5;
	public int iInt6;
	public int[][] iIntSet;
	public int[] iInts;
	public long iLong0;
	public short iShort0;
	public short[] iShorts;
	public String[] iStrings;
	public int iSubType;
	public int iType;

	// ---------------------- P U P C O M M S P A C K E T  M  Open ---------------------

	public void reset() {
		// Packet storage fields
		iId = -1;

		// Numeric slots use -1 as the unset marker, so a reader cannot tell an unset slot from a
		// value that really is -1.
		iType = -1;
		iSubType = -1;
		iAuxType = -1;

		// Numeric fields of interest
		iInt6 = -1;
		iInt5 = -1;
		iInt4 = -1;
		iInt3 = -1;
		iInt2 = -1;
		iInt1 = -1;
		iInt0 = -1;
		// Boolean fields
		iBool3 = false;
		iBool2 = false;
		iBool1 = false;
		iBool0 = false;
		iShort0 = -1;
		iLong0 = -1;
		// Array slots are set to null, which toString treats as absent and skips.
		iShorts = null;
		iInts = null;
		iStrings = null;
		iIntSet = null;
	}
	
	public String toString() {
		// Write out the contents of the packet
		StringBuffer buff = new StringBuffer();
		buff.append("Id = ").append(this.iId);
		buff.append("\nType = ").append(this.iType);
		buff.append("\nSubType = ").append(this.iSubType);
		buff.append("\nAuxType = ").append(this.iAuxType);

		buff.append("\nInt0 = ").append(this.iInt0);
		buff.append("\nInt1 = ").append(this.iInt1);
		buff.append("\nInt2 = ").append(this.iInt2);
		buff.append("\nInt3 = ").append(this.iInt3);

		buff.append("\nInt4 = ").append(this.iInt4);
		buff.append("\nInt5 = ").append(this.iInt5);
		buff.append("\nInt6 = ").append(this.iInt6);

		// Boolean fields
		buff.append("\nBool0 = ").append(this.iBool0);
		buff.append("\nBool1 = ").append(this.iBool1);
		buff.append("\nBool2 = ").append(this.iBool2);
		buff.append("\nBool3 = ").append(this.iBool3);

		buff.append("\nShort0 = ").append(this.iShort0);
		buff.append("\nLong0 = ").append(this.iLong0);
		
		int i;
		// Each array section appears only when the array is non-null. An empty array prints its
		// label with no brackets, because the brackets are written inside the loop. For iShorts
		// {3,7}, the output line is Shorts[3,7].
		if(this.iShorts != null)
		{
			buff.append("\nShorts");
			for(i=0; i<this.iShorts.length; i++) {
				if(i == 0) buff.append("[");	
	    		buff.append(this.iShorts[i]);    			
	    		if(i == (this.iShorts.length-1)) buff.append("]");
	    		else buff.append(",");
			}
		}
		
		if(this.iInts != null)
		{
			buff.append("\nInts");
			for(i=0; i<this.iInts.length; i++) {
				if(i == 0) buff.append("[");
	    		buff.append(this.iInts[i]);
	    		if(i == (this.iInts.length-1)) buff.append("]");
	    		else buff.append(",");
			}
		}
		
		if(this.iStrings != null)
		{
			buff.append("\nStrings");
	    	for(i=0; i<this.iStrings.length; i++) {
	    		if(i == 0) buff.append("[");
	    		buff.append(this.iStrings[i]);
	    		if(i == (this.iStrings.length-1)) buff.append("]");
	    		else buff.append(",");
	    	}	
		}
    	
		if(this.iIntSet != null)
		{
	    	// Each element shows as nested brackets.
	    	buff.append("\nIntSet");
	    	// Outer and inner brackets are both written inside the loops, so iIntSet {{1,2},{3}}
	    	// renders as IntSet[[1,2],[3]]. An empty inner array adds nothing between its commas.
	    	for(i=0; i<this.iIntSet.length; i++) {
	    		if(i == 0) buff.append("[");
	    		int[] theInts = this.iIntSet[i];
	    		for(int j=0; j<theInts.length; j++) {
	    			if(j == 0) buff.append("[");
	    			buff.append(theInts[j]);    			
	    			if(j == (theInts.length-1))	buff.append("]");
	    			else buff.append(",");
	    		}
	    		if(i == (this.iIntSet.length-1)) buff.append("]");
	    		else buff.append(",");
	    	}
		}
    	
    	return buff.toString();
	}
}
