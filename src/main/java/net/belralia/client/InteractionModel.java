/*
 * Keeps fixed pools of navigation maps and screen areas for one active component, and moves focus
 * and touch state among those areas. initialise, or onNewImpression after a reset, stores the
 * component and its origin, decodes its key map into a map slot and its geometry packet into free
 * Area slots. The areas are then sorted top-to-bottom, left-to-right. Focus is the component's
 * iLogicalIndex into that sorted array; navigation and touch methods change it and switch isActive
 * on every area sharing a logical key. mapKeyCode resolves a key code through the first in-use map
 * whose mask covers it, and all public methods lock on the instance.
 */
package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class InteractionModel
{
	/**
	 * Component whose geometry and focus index are used; null after reset, which makes hasGeometry
	 * false and turns every navigation method into a no-op.
	 */
	private Component activeComponent;
	/**
	 * Origin subtracted from touch coordinates in findTouchIndex, so areas are held in
	 * component-local coordinates.
	 */
	private int gcOriginX;
	private int gcOriginY;
	/**
	 * When false the model is a pop-up, and UP/DOWN wrap around instead of stopping at the edge.
	 */
	private boolean isImpressionModel;
	/**
	 * Set only at the end of a successful initialise and cleared by reset.
	 */
	private boolean inUse;
	/**
	 * Preallocated slots; a slot is free while its component id is -1.
	 */
	private NavigationMap[] navigationMaps;
	/**
	 * Preallocated area slots; after each sort the in-use areas come first in row order and free
	 * slots trail, so most scans stop at the first free slot.
	 */
	private Area[] geometry;
	/**
	 * Slot of a non-focusable area pressed in touchAt, or -1; cleared by touchUp and reset.
	 */
	private int idxCommandTouch;
	
	/**
	 * Capacities are fixed here; every slot object is created once and reused, so later decoding
	 * never grows the pools.
	 */
	public InteractionModel(int maxNavMaps,int maxGeometry,boolean isImpressionModel)
	{
		this.isImpressionModel = isImpressionModel;
		this.navigationMaps = new NavigationMap[maxNavMaps];
		for(int i = 0;i < this.navigationMaps.length;i++)
		{
			this.navigationMaps[i] = new NavigationMap();
		}
		
		this.geometry = new Area[maxGeometry];
		for(int i = 0;i < this.geometry.length;i++)
		{
			this.geometry[i] = new Area();
		}
		this.idxCommandTouch = -1;
	}
	
	public synchronized boolean inUse()
	{
		return inUse;
	}

	private boolean isPopUpModel()
	{
		return !isImpressionModel;
	}
		
	/**
	 * Resetting first frees the previous component's maps and areas, so the impression starts at
	 * origin (0,0) with empty pools.
	 */
	public synchronized void onNewImpression(Impression impression) throws BiNuException
	{
		reset();	
		initialise(0,0,impression);
	}
	
	/**
	 * Existing slots are not freed here, so new areas are added after those already held; callers
	 * wanting a clean model reset first.
	 */
	public synchronized void initialise(int gcOriginX,int gcOriginY,Component component) throws BiNuException
	{
		ByteBuf byteBuffer = MainPool.getByteBuffer();
		try
		{
			this.gcOriginX = gcOriginX;
			this.gcOriginY = gcOriginY;
			this.activeComponent = component;
			
			// The map is stored as an impression map only for an Impression, because findNavMap
			// matches on both id and kind.
			if (component.hasKeyMap())
			{
				boolean isImpression = (component instanceof Impression);		
				addNavigationMap(component.iId,isImpression,component.iNavMapPacketRaw);
			}
			
			if (component.hasGeometryDefinition())
			{		
				// Update the geometry	
				updateGeometry(component.iId,component.iGeometryPacketRaw.getBytes());
				
				// Ensure there's an active area
				setFirstFocusableActive();
			}
				
			// Reached only when both decodes return normally; a thrown exception leaves inUse as
			// it was.
			inUse = true;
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
			// The pooled buffer goes back on every exit, including the rethrown errors above.
			MainPool.returnByteBuffer(byteBuffer);
		}
	}
	
	public synchronized boolean hasGeometry()
	{
		return (this.activeComponent != null && this.activeComponent.hasGeometryDefinition());
	}
	
	/**
	 * Returns the live array, so callers see later sorts and resets.
	 */
	public synchronized Area[] getGeometry()
	{
		return this.geometry;
	}
	
	/**
	 * The focused Area object is captured before decoding because the sort may move it; the
	 * identity scan afterwards points iLogicalIndex at its new slot, and leaves it unchanged when
	 * nothing was focused.
	 */
	public synchronized void addGeometryMap(int componentId,PUPRawPacket geometryPacket) throws BiNuException
	{
		Area activeArea = getActiveArea();
		updateGeometry(componentId,geometryPacket.getBytes());
		// Sorting may have moved the focused area to another slot, so the focus follows it there
		for(int i = 0;activeArea != null && i < this.geometry.length;i++)
		{
			if (this.geometry[i] == activeArea)
			{
				this.activeComponent.iLogicalIndex = i;
			}
		}
	}
		
	/**
	 * Decodes one geometry packet into consecutive free slots, then re-sorts the whole array.
	 */
	private void updateGeometry(int componentId,byte[] geometryPacket) throws BiNuException
	{
		ByteBuf byteBuffer = MainPool.getByteBuffer();
		try
		{
			// Because free slots trail after sorting, the first free slot lies after every in-use
			// area; for example with 8 slots and 5 in use, a 4-area packet fills slots 5 to 7 and
			// the fourth area is dropped with a log.
			int idxFirstFree = -1;
			for(int g = 0;g < this.geometry.length;g++)
			{
				if (this.geometry[g].isFree())
				{
					idxFirstFree = g;
					break;
				}
			}
			// With no free slot the packet is ignored and nothing is sorted.
			if (idxFirstFree == -1)
			{
				logMessage("Cannot update geometry - all slots in use");	
				return;
			}
			
			// Header: 23 skipped bits, a 4-bit area count (0 to 15), 8 skipped bits, then 3 bits
			// each of red, green and blue, giving one highlight colour shared by every area in the
			// packet.
			byteBuffer.initialise(geometryPacket);
			byteBuffer.readBits(23);
			int cntAreas = byteBuffer.readBits(4);
			byteBuffer.readBits(8);
			
			int red = byteBuffer.readBitsAsByte(3);
			int green = byteBuffer.readBitsAsByte(3);
			int blue = byteBuffer.readBitsAsByte(3);
			int highlightColour = Utilities.makeColor(red,green,blue);
			
			int idxInsertion = idxFirstFree;
			for(int i = 0;i < cntAreas;i++)
			{
				if (idxInsertion == this.geometry.length)
				{
					logMessage("Cannot complete geometry update - not enough free slots");	
					break;
				}
				Area area = this.geometry[idxInsertion];
				
				// Each area: 8-bit logical key, 1 focus bit, start x and y of COORD_SIZE bits
				// each, and a 4-bit move count followed by that many direction/displacement pairs.
				byte logicalKey = (byte) byteBuffer.readBits(8);
				boolean isFocusable = (byteBuffer.readBits(1) == 1);
				int startX = byteBuffer.readBits(PUPPacket.COORD_SIZE);
				int startY = byteBuffer.readBits(PUPPacket.COORD_SIZE);
				int cntMoves = byteBuffer.readBits(4);
				
				area.initialise(componentId,highlightColour,logicalKey,isFocusable,startX,startY,cntMoves);
				for(int j = 0;j < cntMoves;j++)
				{
					int direction = byteBuffer.readBits(1);
					int displacement = byteBuffer.readBits(-10);
					// A direction bit of 0 is passed to addMove as true.
					area.addMove(direction == 0,displacement);
				}
				
				area.setCompleted();
				idxInsertion++;
			}
			System.out.println("Initial");
			printGeometry();
			
			// Sorting can move areas to new slots, so an iLogicalIndex stored before this call may
			// now point at a different area. initialise() rechecks it afterwards through
			// setFirstFocusableActive, and addGeometryMap finds the focused area again.
			sortAreas(this.geometry);
			System.out.println("After sort");
			printGeometry();
			
			printGeometry();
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
	
	/**
	 * Frees every map and area in place; the objects stay in their slots for reuse.
	 */
	public synchronized void reset()
	{
		int i;
		for(i = 0;i < this.navigationMaps.length;i++)
		{
			this.navigationMaps[i].reset();
		}
		for(i = 0;i < this.geometry.length;i++)
		{
			this.geometry[i].reset();
		}
		this.idxCommandTouch = -1;
		this.activeComponent = null;
		this.inUse = false;
	}
	
	/**
	 * Returns -1 when there is no geometry or no valid focused area.
	 */
	public synchronized byte getActiveLogicalKey()
	{
		byte logicalKey = -1;
		if(hasGeometry())
		{
			Area currentArea = getActiveArea();
			if(currentArea != null)
			{
				logicalKey = currentArea.logicalKey;
			}
		}
		return logicalKey;
	}
	
	/**
	 * Returns null unless iLogicalIndex is within the array and names an in-use slot.
	 */
	public synchronized Area getActiveArea()
	{
		Area area = null;
		if (hasGeometry() && this.activeComponent.iLogicalIndex != -1)
		{
			if(this.activeComponent.iLogicalIndex >= 0 && this.activeComponent.iLogicalIndex < this.geometry.length)
			{
				Area a = this.geometry[this.activeComponent.iLogicalIndex];
				if(a.inUse())
				{
					area = a;
				}
			}
		}
		return area;
	}
	
	/**
	 * Same bounds and in-use check as getActiveArea, applied to idxCommandTouch.
	 */
	public synchronized Area getActiveCommandArea()
	{
		Area area = null;
		if (hasGeometry() && this.idxCommandTouch != -1)
		{
			if(this.idxCommandTouch >= 0 && this.idxCommandTouch < this.geometry.length)
			{
				Area a = this.geometry[this.idxCommandTouch];
				if(a.inUse())
				{
					area = a;
				}
			}
		}
		return area;
	}
	
	/**
	 * Returns true only when focus moved. The old key is deactivated before the new one is
	 * activated, so if both share a key that key ends up active.
	 */
	public synchronized boolean navDownToNext()
	{
		boolean found = false;
		if(hasGeometry())
		{	
			Area currentArea = getActiveArea();
			if(currentArea != null)
			{	
				// On DOWN, a pop-up model wraps to the first focusable slot when nothing lies below.
				// An impression model stays where it is.
				int idxNext = findBestIndexOfNextLogicalDown(this.activeComponent.iLogicalIndex,currentArea.logicalKey);
				if(idxNext == -1 && isPopUpModel())
				{
					// The wrap search stops at the first free slot, so it only considers decoded
					// areas.
					for(int i = 0;i < this.geometry.length && this.geometry[i].inUse();i++)
					{
						if(this.geometry[i].isFocusable)
						{
							idxNext = i;
							break;
						}
					}
				}
				
				if(idxNext != -1)
				{
					setLogicalActive(currentArea.logicalKey,false);
					setLogicalActive(this.geometry[idxNext].logicalKey,true);
					this.activeComponent.iLogicalIndex = idxNext;
					found = true;
				}			
			}
		}
		
		return found;
	}
	
	/**
	 * Returns true only when focus moved; a pop-up model that finds nothing above scans backwards
	 * from the highest slot for a focusable area.
	 */
	public synchronized boolean navUpToPrevious()
	{
		boolean found = false;
		if(hasGeometry())
		{	
			Area currentArea = getActiveArea();
			if(currentArea != null)
			{	
				int idxPrev = findBestIndexOfPrevLogicalUp(this.activeComponent.iLogicalIndex,currentArea.logicalKey);
				if(idxPrev == -1 && isPopUpModel())
				{
					for(int i = this.geometry.length - 1;i > 0;i--)
					{
						if(this.geometry[i].isFocusable)
						{
							idxPrev = i;
							break;
						}
					}
				}
				
				if(idxPrev != -1)
				{
					setLogicalActive(currentArea.logicalKey,false);
					setLogicalActive(this.geometry[idxPrev].logicalKey,true);
					this.activeComponent.iLogicalIndex = idxPrev;
					found = true;
				}			
			}
		}
		
		return found;
	}

	/**
	 * LEFT never wraps, in either kind of model.
	 */
	public synchronized boolean navLeftToPrevious()
	{
		boolean found = false;
		if(hasGeometry())
		{	
			Area currentArea = getActiveArea();
			if(currentArea != null)
			{	
				int idxPrev = findFirstIndexOfPrevLogicalLeft(this.activeComponent.iLogicalIndex,currentArea.logicalKey);
				if(idxPrev != -1)
				{
					setLogicalActive(currentArea.logicalKey,false);
					setLogicalActive(this.geometry[idxPrev].logicalKey,true);
					this.activeComponent.iLogicalIndex = idxPrev;
					found = true;
				}			
			}
		}
		
		return found;
	}
	
	/**
	 * RIGHT never wraps, in either kind of model.
	 */
	public synchronized boolean navRightToNext()
	{
		boolean found = false;
		if(hasGeometry())
		{	
			Area currentArea = getActiveArea();
			if(currentArea != null)
			{	
				int idxNext = findFirstIndexOfNextLogicalRight(this.activeComponent.iLogicalIndex,currentArea.logicalKey);
				if(idxNext != -1)
				{
					setLogicalActive(currentArea.logicalKey,false);
					setLogicalActive(this.geometry[idxNext].logicalKey,true);
					this.activeComponent.iLogicalIndex = idxNext;
					found = true;
				}			
			}
		}
		
		return found;
	}
	
	public synchronized boolean inTouchArea(int x,int y)
	{
		int idxTouch = findTouchIndex(x,y);
		return (idxTouch != -1);
	}
	
	/**
	 * A touch on a focusable area moves focus and returns true only if it differs from the current
	 * one; a touch on a non-focusable area is recorded as a command touch and always returns true.
	 * findTouchIndex returns -1 without geometry, so activeComponent is non-null whenever a slot
	 * is found.
	 */
	public synchronized boolean touchAt(int x,int y)
	{
		boolean update = false;
		int idxTouch = findTouchIndex(x,y);
		
		if(idxTouch != -1)
		{
			if(this.geometry[idxTouch].isFocusable)
			{
				if (idxTouch != this.activeComponent.iLogicalIndex)
				{
					Area currentArea = getActiveArea();
					if (currentArea != null)
					{
						setLogicalActive(currentArea.logicalKey,false);
					}
					
					setLogicalActive(this.geometry[idxTouch].logicalKey,true);
					this.activeComponent.iLogicalIndex = idxTouch;
					update = true;
				}
			}
			else
			{
				this.idxCommandTouch = idxTouch;
				update = true;
			}
		}
		
		return update;
	}
	
	/**
	 * Returns the key of the area under the release point, sign-extended from its byte, or -1 when
	 * none is hit; any pending command touch is cleared either way.
	 */
	public synchronized int touchUp(int x,int y)
	{
		int appKeyCode = -1;
		int idxTouch = findTouchIndex(x,y);
		
		if(idxTouch != -1)
		{
			appKeyCode = this.geometry[idxTouch].logicalKey;
		}
		
		if(this.idxCommandTouch != -1)
		{
			this.idxCommandTouch = -1;
		}
		return appKeyCode;
	}
	
	/**
	 * Stored as a non-impression map, so one component id can hold an impression map and a segment
	 * map in separate slots.
	 */
	public synchronized void addSegmentNavigationMap(int componentId,PUPRawPacket navigationMapPacket) throws BiNuException
	{
		boolean isImpressionMap = false;
		addNavigationMap(componentId,isImpressionMap,navigationMapPacket);
	}
	
	/**
	 * The first in-use map in slot order whose mask yields an index wins, and its type and id go
	 * into element 0 of the caller's arrays. When no map matches, both arrays are left untouched,
	 * so callers must preset them.
	 */
	public synchronized void mapKeyCode(int appKeyCode,int[] targetType,int[] targetId)
	{
		int index = -1;
		NavigationMap navigationMap = null;
		int idxNavMap = -1;
		
		for(int i = 0;i < this.navigationMaps.length;i++)
		{
			NavigationMap navMap = this.navigationMaps[i];
			if (navMap.inUse())
			{
				int idxKey = Utilities.mapKeyToIndex(appKeyCode,navMap.iMask);
				
				if(idxKey >= 0)
				{
					index = idxKey;
					idxNavMap = i;
					navigationMap = navMap;
					break;
				}
			}
		}
		
		if(index >= 0)
		{
			logMessage(new StringBuffer("Keycode ").append(appKeyCode).append(" mapped to navmap[").append(idxNavMap).append("] index ").append(index).toString());
			targetType[0] = navigationMap.iTargetTypes[index];
			targetId[0] = navigationMap.iTargetIds[index];
		}
	}
	
	/**
	 * Converts to local coordinates, for example origin (10,20) and touch (15,25) give (5,5). The
	 * scan follows sort order and stops at the first free slot, so among overlapping areas the
	 * top-most, then left-most, wins.
	 */
	private int findTouchIndex(int x,int y)
	{
		int lcX = x;
		int lcY = y;
		if(this.gcOriginX != 0 || this.gcOriginY != 0)
		{
			lcX = x - this.gcOriginX;
			lcY = y - this.gcOriginY;
		}
		   
		int idxTouch = -1;
		if(hasGeometry())
		{
			for(int i = 0;i < this.geometry.length;i++)
			{
				Area area = this.geometry[i];
				if(area.isFree())
				{
					break;
				}
				
				if(area.contains(lcX,lcY))
				{
					idxTouch = i;
					break;
				}
			}
		}
		
		return idxTouch;
	}	
	
	/**
	 * A map already held for the same id and kind is decoded again in place; otherwise the first
	 * free slot is used, and with none free the packet is only logged, not reported to the caller.
	 */
	private void addNavigationMap(int componentId,boolean isImpressionMap,PUPRawPacket navigationMapPacket) throws BiNuException
	{
		int idxMapExisting = findNavMap(componentId,isImpressionMap);
		if(idxMapExisting != -1)
		{
			NavigationMap navigationMap = this.navigationMaps[idxMapExisting];
			navigationMap.initialise(componentId,isImpressionMap,navigationMapPacket);
		}
		else
		{
			int idxFree = findFirstFreeNavMap();
			if(idxFree == -1)
			{
				logMessage("addNavigationMap : dropped navigation packet");	
			}
			else
			{
				NavigationMap navigationMap = this.navigationMaps[idxFree];
				navigationMap.initialise(componentId,isImpressionMap,navigationMapPacket);
			}
		}
	}
	
	private int findFirstFreeNavMap()
	{
		int idxFree = -1;
		for(int i = 0;i < this.navigationMaps.length;i++)
		{
			NavigationMap nmap = this.navigationMaps[i];
			if (nmap.isFree())
			{
				idxFree = i;
				break;
			}
		}
		
		return idxFree;
	}
	
	private int findNavMap(int componentId,boolean isImpressionMap)
	{
		int idxMap = -1;
		for(int i = 0;i < this.navigationMaps.length;i++)
		{
			NavigationMap nmap = this.navigationMaps[i];
			if (nmap.iComponentId == componentId && nmap.isImpressionMap == isImpressionMap)
			{
				idxMap = i;
				break;
			}
		}
		return idxMap;
	}
	
	/**
	 * Keeps iLogicalIndex when it names an in-use focusable slot; otherwise takes the first
	 * focusable area before the first free slot, or -1 when there is none. Only the chosen key is
	 * activated; other keys keep their isActive values.
	 */
	private void setFirstFocusableActive()
	{
		boolean search = false;
		if (this.activeComponent.iLogicalIndex == -1)
		{
			search = true;
		}
		else if(this.activeComponent.iLogicalIndex >= 0 && this.activeComponent.iLogicalIndex < this.geometry.length)
		{
			if(this.geometry[this.activeComponent.iLogicalIndex].isFree())
			{
				search = true;
			}
			else if(!this.geometry[this.activeComponent.iLogicalIndex].isFocusable)
			{
				search = true;
			}
		}
		else
		{
			search = true;
		}
		
		if(search)
		{		
			this.activeComponent.iLogicalIndex = -1;
			for(int i = 0;i < this.geometry.length;i++)
			{
				Area area = this.geometry[i];
				if (area.isFree())
				{
					break;
				}
				
				if (area.isFocusable)
				{
					this.activeComponent.iLogicalIndex = i;
					break;
				}
			}
		}
			
		if(this.activeComponent.iLogicalIndex != -1)
		{
			setLogicalActive(this.geometry[this.activeComponent.iLogicalIndex].logicalKey,true);
		}
	}
	
	/*
	Find a candidate for UP
	
	Search backwards for the nearest focusable area above the current one whose logical key differs
	from the current logical key; among areas on the same row, prefer the one closest in x.
	Then step back to the first area of the matched logical key group.
	*/
	private int findBestIndexOfPrevLogicalUp(int idxStart,byte currentLogicalKey)
	{
		int idxBestMatch = -1;
		
		Area current = this.geometry[idxStart];	
		for(int i = idxStart;i >= 0;i--)
		{
			int idxPrev = i - 1;
			if (idxPrev >= 0)
			{
				Area prevArea = this.geometry[idxPrev];
				if(prevArea.isFocusable && prevArea.inUse())
				{
					if(prevArea.logicalKey != currentLogicalKey)
					{					
						if(prevArea.ypoints[0] < current.ypoints[0])
						{
							if(idxBestMatch == -1)
							{
								idxBestMatch = idxPrev;
							}
							else
							{
								if(prevArea.ypoints[0] == this.geometry[idxBestMatch].ypoints[0])
								{
									// Check x and see if the new area is closer to the current
									int dxBest = Math.abs(current.xpoints[0] - this.geometry[idxBestMatch].xpoints[0]);
									int dxPrev = Math.abs(current.xpoints[0] - prevArea.xpoints[0]);
									
									if(dxPrev < dxBest)
									{
										idxBestMatch = idxPrev;
									}
								}
								else
								{
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// Walks back from the match to the first slot j that is focusable and either is slot 0 or
		// follows a slot with a different key; for keys [3,3,5] and a match at 1 this gives 0.
		if(idxBestMatch != -1)
		{
			byte prevLogicalKey = this.geometry[idxBestMatch].logicalKey;
			
			for(int j = idxBestMatch;j >= 0;j--)
			{
				int k = j - 1;
				// slot 0 begins a run of its own
				if(k < 0 || this.geometry[k].logicalKey != prevLogicalKey)
				{
					if(this.geometry[j].isFocusable)
					{
						idxBestMatch = j;
						break;
					}
				}
			}	
		}
		
		return idxBestMatch;
	}
	
	/*
	Find a candidate for DOWN
	
	Find the nearest next focusable area below the current one whose logical key differs from the
	current logical key; among areas on the same row, prefer the one closest in x.
	*/
	private int findBestIndexOfNextLogicalDown(int idxStart,byte currentLogicalKey)
	{
		int idxBestMatch = -1;
		
		Area current = this.geometry[idxStart];	
		for(int i = idxStart;i < this.geometry.length;i++)
		{
			int idxNext = i + 1;
			if (idxNext < this.geometry.length)
			{
				Area nextArea = this.geometry[idxNext];
				if (nextArea.isFree())
				{
					break;
				}
				if(nextArea.isFocusable)
				{
					if(nextArea.logicalKey != currentLogicalKey)
					{
						if(nextArea.ypoints[0] > current.ypoints[0])
						{
							if(idxBestMatch == -1)
							{
								idxBestMatch = idxNext;
							}
							else
							{
								if(nextArea.ypoints[0] == this.geometry[idxBestMatch].ypoints[0])
								{
									// Check x and see if the new area is closer to the current
									int dxBest = Math.abs(current.xpoints[0] - this.geometry[idxBestMatch].xpoints[0]);
									int dxNext = Math.abs(current.xpoints[0] - nextArea.xpoints[0]);
									
									if(dxNext < dxBest)
									{
										idxBestMatch = idxNext;
									}
								}else{
									break;
								}
							}
						}
					}
				}
			}
		}

		return idxBestMatch;
	}
	
	/**
	 * Takes the nearest earlier focusable slot with a different key whatever its row, so LEFT from
	 * the start of a row reaches the end of the row above, then steps back to the start of its key
	 * group as UP does.
	 */
	private int findFirstIndexOfPrevLogicalLeft(int idxStart,byte currentLogicalKey)
	{
		int idxFirst = -1;
		for(int i = idxStart;i >= 0;i--)
		{
			int idxPrev = i - 1;
			if (idxPrev >= 0)
			{
				Area prevArea = this.geometry[idxPrev];
				if(prevArea.isFocusable)
				{
					if(prevArea.logicalKey != currentLogicalKey)
					{
						idxFirst = idxPrev;
						break;
					}
				}
			}
		}
		
		if(idxFirst != -1)
		{
			byte prevLogicalKey = this.geometry[idxFirst].logicalKey;
			
			for(int j = idxFirst;j >= 0;j--)
			{
				int k = j - 1;
				// slot 0 begins a run of its own
				if(k < 0 || this.geometry[k].logicalKey != prevLogicalKey)
				{
					if(this.geometry[j].isFocusable)
					{
						idxFirst = j;
						break;
					}
				}
			}	
		}
		
		return idxFirst;
	}
	
	/**
	 * Takes the nearest later focusable slot with a different key, on any row, stopping at the
	 * first free slot.
	 */
	private int findFirstIndexOfNextLogicalRight(int idxStart,byte currentLogicalKey)
	{
		int idxFirst = -1;
		for(int i = idxStart;i < this.geometry.length;i++)
		{
			int idxNext = i + 1;
			if (idxNext < this.geometry.length)
			{
				Area nextArea = this.geometry[idxNext];
				if (nextArea.isFree())
				{
					break;
				}
				if(nextArea.isFocusable)
				{
					if(nextArea.logicalKey != currentLogicalKey)
					{
						idxFirst = idxNext;
						break;
					}
				}
			}
		}
		
		return idxFirst;
	}
		
	/**
	 * Writes one line to standard output listing each slot's key, first vertex and focus flag, or
	 * "free".
	 */
	private void printGeometry()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		for(int i = 0;i < this.geometry.length;i++)
		{
			if(i != 0)
			{
				buff.append(",");
			}
			Area a = this.geometry[i];
			if (a.inUse())
			{
				buff.append("Key ").append(a.logicalKey);
				buff.append(" @(").append(a.xpoints[0]).append(",").append(a.ypoints[0]).append(") ");
				buff.append("isFocusable=").append(a.isFocusable);
			}
			else
			{
				buff.append("free");
			}
		}
		buff.append("]");
		System.out.println(buff.toString());
	}
		
	/**
	 * Sets the flag on every slot in the array whose key matches, so all parts of a multi-area
	 * element change together.
	 */
	private void setLogicalActive(byte logicalKey,boolean active)
	{
		for(int i = 0;i < this.geometry.length;i++)
		{
			Area area = this.geometry[i];
			if (area.logicalKey == logicalKey)
			{
				area.isActive = active;
			}
		}
	}
	
	/**
	 * Insertion sort ordering in-use areas by first-vertex y, then x, and moving free slots after
	 * them; only strictly greater entries shift, so equal positions keep their order. Example:
	 * [free, A(0,5), B(0,2)] becomes [A, free, B], then [B, A, free].
	 */
	private void sortAreas(Area[] arGeometry)
	{
		boolean done;
		for( int i = 1; i <= arGeometry.length-1; i++ ) 
		{
			Area current = arGeometry[i];
			int j = i - 1;
			done = false;

			do
			{
				Area prev = arGeometry[j];
				if(current.isFree())
				{
					done = true;
				}
				else if(prev.isFree())
				{
					arGeometry[j + 1] = prev;
					if (--j < 0) 
					{
						done = true;
					}
				}
				else
				{
					if(prev.ypoints[0] > current.ypoints[0])
					{
						arGeometry[j + 1] = prev;
						if (--j < 0) 
						{
							done = true;
						}
					}
					else if(prev.ypoints[0] == current.ypoints[0])
					{
						if(prev.xpoints[0] > current.xpoints[0])
						{
							arGeometry[j + 1] = prev;
							if (--j < 0) 
							{
								done = true;
							}
						}
						else
						{
							done = true;
						}
					}
					else
					{
						done = true;
					}
				}
			} while(!done);

			// Drops the held area into the gap left by the shifted entries.
			arGeometry[j + 1] = current;
		}
	}
		
	/**
	 * Tags each message with the runtime class name.
	 */
	private void logMessage(String message)
	{
		Controller.logMessage(getClass().getName(),message);
	}
}
