/*
 * Holds up to a fixed number of entries in last-in, first-out order, in an array of ADTItem slots
 * that are created once and reused. insertionPointer indexes the top slot and is -1 when the stack
 * is empty. A push fills the next slot up, and a pop reads the top slot and moves the pointer
 * down. size is kept alongside the pointer, and for the isFull and isEmpty checks it should equal
 * insertionPointer + 1.
 */
package net.belralia.client;

/**
 * Represents a LIFO stack class which stores ADTItem objects.
 *  
 *
 */
public class ADTStack
{
	private int capacity;
	private ADTItem[] elements;
	private int size;
	private int insertionPointer; 

	public ADTStack(int capacity)
	{
		this.capacity = capacity;
		this.elements = new ADTItem[capacity];
		
		this.size = 0;
		this.insertionPointer = -1;
		
		for(int i=0; i<capacity; i++)
		{
		    this.elements[i] = new ADTItem();
		}
	}
	public final boolean isFull()
	{
		return (this.size == this.capacity);
	}
	public final boolean isEmpty()
	{
		return (this.size == 0);
	}
	public final int getSize()
	{
		return this.size;
	}
	public final int getCapacity()
	{
		return this.capacity; 
	}	
	public void reset()
	{
		this.insertionPointer = -1;
		
		for(int i=0; i<elements.length; i++)
		{
			ADTItem item = elements[i];
			item.reset();
		}
		this.size = 0;
	}
	
	public boolean push(int id)
	{
		return push(id, null);		
	}
	public boolean push(Object object)
	{
		return push(-1, object);
	}
	public boolean push(int id, Object object)
	{
		boolean pushed = false;
		
		// With capacity 2, pushes succeed while the pointer is -1 or 0. The next push sees 1 < 1
		// fail and returns false.
		if (insertionPointer < (this.capacity-1))
		{
		    ADTItem item = this.elements[++this.insertionPointer];
		    item.initialise(id, object);
		    size++;
		    pushed = true;
		}
		return pushed;
	}
	
	public Object popObject()
	{
		Object obj = null;
		
		if(this.insertionPointer >= 0)
		{
			ADTItem item = this.elements[this.insertionPointer--];
			obj = item.item;
			item.reset();
			size--;	
		}
		return obj;
	}	
	
	/**
	 * Unlike popObject, this leaves the slot's fields as they are. The next push into that slot
	 * overwrites them.
	 */
	public int popId()
	{
		int id = -1;
		
		if(this.insertionPointer >= 0)
		{
			ADTItem item = this.elements[this.insertionPointer--];
			id = item.id;
			size--;	
		}
		return id;
	}	
	
	/**
	 * Returns the top object without moving the pointer, or null when the stack is empty.
	 */
	public Object peek()
	{
		Object obj = null;
		if(this.insertionPointer >= 0)
		{
			ADTItem item = this.elements[this.insertionPointer];
			if(item != null)
			{
				obj = item.item;
			}
		}
		return obj;
	}	
}
