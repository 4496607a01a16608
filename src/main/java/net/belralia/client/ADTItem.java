package net.belralia.client;

import net.belralia.shared.IPoolable;

/**
 * Represents an individual item which is used within the ADT Stack and Queue classes
 * 
 *
 */
public class ADTItem implements IPoolable
{
	public int id;
	public int type;

	public Object item;
	private long created;

	public ADTItem()
	{
		// Use an init method to set values so that the class can be pooled
		// and still be set up.
		reset();
	}

	public void initialise(int id)
	{
		this.initialise(id, -1, null);
	}
	public void initialise(int id, int type)
	{
		this.initialise(id, type, null);	
	}
	public void initialise(Object item)
	{
		this.initialise(-1, -1, item);		
	}
	public void initialise(int id, Object item)
	{
		this.initialise(id, -1, item);	
	}
	/**
	 * Initialise this ADTItem.
	 * @param id - optional item ID
	 * @param type - optional item type.  used in the combination with the 'id' to uniquely idenitfy this item.
	 * @param item - segment, clip, image, dictionary etc.
	 */
	public void initialise(int id, int type, Object item)
	{
		this.id = id;
		this.type = type;
		this.item = item;
		// The creation time is taken on every initialise, so lifeTime measures from the most
		// recent initialisation, not from construction.
		this.created = System.currentTimeMillis();
	}
	
	public void reset()
	{
		this.id = -1;
		this.type = -1;
		this.item = null;
		// A created value of -1 marks an unset item; lifeTime on a reset item returns now + 1.
		this.created = -1;
	}
	public long lifeTime(long now)
	{
		return now - this.created;
	}
}
