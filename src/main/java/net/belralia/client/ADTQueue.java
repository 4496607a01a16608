/*
 * Holds up to a fixed number of entries in first-in, first-out order, using a ring of ADTItem
 * slots that are all created up front and reused instead of reallocated. The head and tail indexes
 * mark the oldest and newest slots and are both -1 while the queue is empty; they advance modulo
 * the capacity, so the ring wraps around. An enqueue whose id and type match a queued entry
 * overwrites that entry in place, so the size and order do not change. Dequeuing hands back the
 * stored object and resets the slot for reuse.
 */
package net.belralia.client;

/**
 * Represents a FIFO queue class which stores ADTItem objects.
 *  
 *
 */ 
public class ADTQueue
{
	private int capacity;
	private ADTItem[] elements;
	
	/**
	 * Head and tail index live slots only while size is above zero, and both are set back to -1
	 * when the last entry leaves.
	 */
	private int head; 
	private int tail;
	private int size;
	
	public ADTQueue(int capacity)
	{
		this.capacity = capacity;
		elements = new ADTItem[capacity];
		
		for(int i=0; i<elements.length; i++)
		{
			elements[i] = new ADTItem();			
		}
		
		this.head = -1; 
		this.tail = -1;
		this.size = 0;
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
		for(int i=0; i<elements.length; i++)
		{
			ADTItem item = elements[i];
			item.reset();
		}
		
		this.head = -1; 
		this.tail = -1;
		this.size = 0;
	}	

	public boolean enqueue(int id, int type, Object object)
	{
		boolean enqueued = false;
		
		if (this.isEmpty())
		{
		    // The first entry always lands in slot 0, whatever slot the previous entry used.
		    head = 0; 
		    tail = 0;
		    ADTItem item = elements[head];
		    item.initialise(id, type, object);
		    size = 1;
		    enqueued = true;
		}
		else
		{
			// A type of -1 matches on id alone, so the overwrite can replace an entry that was
			// queued with a different type.
			int index = indexOf(id, type);
			if(index != -1)
			{
				ADTItem item = elements[index];
				item.initialise(id, type, object);
				enqueued = true;
				logMessage(new StringBuffer("Overriding queue element (").append(id).append(",").append(type).append(")").toString());
			}
			else
			{
				if(!isFull())
				{
					// Example: with capacity 3 and tail 2, the new tail is (2 + 1) % 3 = 0. When
					// the queue is full and nothing matches, nothing is stored and false is
					// returned.
					tail = (tail + 1) % this.capacity;
					ADTItem item = elements[tail];
					item.initialise(id, type, object);
					size++;
					enqueued = true;
				}
			}
		}
		return enqueued;
	}	
	public Object dequeueObject()
	{
		Object obj = null;
		
		if(!this.isEmpty())
		{
			// The object is read before reset() clears the slot, which is why the reset comes
			// after it.
			ADTItem item = elements[head];
			obj = item.item;
			item.reset();
			size--;
			if (isEmpty())
			{
				head = -1; 
				tail = -1;
			}
			else
				head = (head + 1) % this.capacity;
		}
		return obj;
	}
	
	// Prints the id and type of each queued element
	public void printElementIds()
	{
		boolean done = false;
		int i = head;
		
		System.out.print("[");
		
		if(!this.isEmpty())
		{
			while(done != true)
			{
				try
				{
					done = (i==tail);
					ADTItem item = elements[i];
					System.out.print(new StringBuffer("(").append(item.id).append(",").append(item.type).append("),").toString());
					i = (i+1)%this.capacity;
				}	
				catch(ArrayIndexOutOfBoundsException e)
				{
					System.out.println(new StringBuffer("Array index OOB : ").append(i).toString());
				}
			}
		}	
		System.out.println("]");
	} 
		
	public ADTItem find(int id)
	{
		ADTItem item = null;
		int index = indexOf(id, -1);
		
		if(index != -1)
		{
			item = elements[index];
		}
		return item;
	}
	public ADTItem find(int id, int type)
	{
		ADTItem item = null;
		int index = indexOf(id, type);
		
		if(index != -1)
		{
			item = elements[index];
		}
		return item;
	}	
	/**
	 * Walks from head to tail inclusive. done is set before the slot is checked, so the tail slot
	 * is still examined. A later match overwrites an earlier one, so the last match in queue order
	 * wins. Returns -1 for an empty queue or no match.
	 */
	private int indexOf(int id, int type)
	{
		int index = -1;

		if (!this.isEmpty())
		{
			boolean done = false;
			int i = this.head;

			while (done != true)
			{
				done = (i == this.tail);
				ADTItem item = elements[i];

				// type is optional if an only if passed -1.
				if(type == -1)
				{
					if(item.id == id)
					{
						index = i;
					}					
				}
				else
				{
					if ((item.id == id) && (item.type == type))
					{
						index = i;
					}
				}
				i = (i + 1) % this.capacity;
			}
		}
		return index;
	}	

	private void logMessage(String message)
	{
	}	
}
