package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.IPoolable;

/**
 * Fixed-size pool of IPoolable objects, built by reflection from a class name, with a parallel
 * in-use flag per slot; all public access is synchronized.
 */
public class ObjectPool
{
    private int size;   // current size of the pool   
    private String objectDescription;   // description of the object to be created
    private int resizeFactor;   // factor that pool is resized by
    
    private IPoolable[] pool;
    private boolean[]   inuse;
    
    private int inUseCount;
    private int maxInUse;
    
    public ObjectPool(int s, String pdesc, int factor)
    {
        try
        {
            size = s;
            objectDescription = pdesc;
            resizeFactor = factor;
            pool  = new IPoolable[s];
            inuse = new boolean[s];
            
            // The named class needs a public no-argument constructor; any failure here is only
            // logged, so the pool may be left with null or partly filled slots.
            Class<?> cls = Class.forName(pdesc);
            for (int i = 0; i < s; i++)
            {
                pool[i] =(IPoolable)cls.newInstance();
            }
            
            inUseCount    = 0;
            maxInUse      = 0;
        }
        catch (Exception e)
        {
            logMessage("exception creating "+pdesc+" object pool : "+e.getMessage());
        }
    }

    
    /**
    * @return the number of objects currently in use.
    */
    public synchronized int getInUseCount()
    {
        return inUseCount;
    }

    /**
    * @return the maximum number of objects that have been in use since the pool was created or last reset.
    */
    public synchronized int getMaxInUseCount()
    {
        return maxInUse;
    }
    
    /* 
    * Resets all objects in the pool, so that all objects are freed.
    */
    public synchronized void reset()
    {       
        // Null slots are skipped because construction may have failed part way; every in-use flag
        // is still cleared.
        for (int i = 0; i < size; i++)
        {
            if (pool[i] != null)
                pool[i].reset();
            
            inuse[i] = false;
        }
        
        inUseCount    = 0;
        maxInUse      = 0;
    }

    /**
     * @return the next available Poolable object, growing the pool if none is free.
     */
    public synchronized IPoolable getObject() throws BiNuException
    {
        try
        {
            IPoolable object = null;
      
            int i=0;    
            // Hands out the lowest-indexed free slot, so a linear scan on every request.
            for (i = 0; i < size; i++)
            {
                if (!inuse[i])
                {
                    object = pool[i];
      
                    inuse[i] = true;
      
                    inUseCount++;
                    if (inUseCount > maxInUse)
                        maxInUse = inUseCount;
      
                    break;
                }
            }
   
            // if no free object was found then resize the pool 
            if (object == null)
            {
                // Grows by size >> resizeFactor; for example size 16 with factor 2 gives 16 + 4 =
                // 20.
                int newSize = size + (size >> resizeFactor);  // pool growth is controlled by the resizeFactor
                
                // When the shift gives zero, 1/4 growth is tried, then doubling, so the pool
                // always grows; size 1 ends at 2, but size 0 stays 0 and fails on pool[size].
                if (newSize == size)
                {
                    newSize = size + (size >> 2);
                    if (newSize == size)
                    {
                        newSize = size * 2;
                    }
                }
                
                boolean[] tempInuse = new boolean[newSize];
                System.arraycopy(inuse, 0, tempInuse, 0, size);

                IPoolable[] tempPool = new IPoolable[newSize];
                System.arraycopy(pool, 0, tempPool, 0, size);

                Class<?> cls = Class.forName(objectDescription);
                for (i = size; i < newSize; i++)
                {
                    tempPool[i] = (IPoolable)cls.newInstance();  
                }

                inuse  = tempInuse; 
                pool   = tempPool;  
                // The old size is the index of the first new slot, so size must be updated only
                // after it is used here.
                object = pool[size]; // allocate the first new object

                inuse[size] = true;

                inUseCount++;
                if (inUseCount > maxInUse)
                    maxInUse = inUseCount;
  
                size = newSize;  
  
                logMessage("\n**************************************************************");
                logMessage("OBJECTPOOL : resized "+objectDescription+" object pool to size = "+size);
                logMessage("**************************************************************\n");            
            }

            return(object);
        }
        catch (OutOfMemoryError oom)
        {
            // Rethrown as is so memory exhaustion is not turned into a BiNuException.
            throw (oom);
        }
        catch (ClassNotFoundException e)
        {
            // All reflection failures map to the same error code -25.
            throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
        }
        catch (InstantiationException e)
        {
            throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
        }
        catch (IllegalAccessException e)
        {
            throw new BiNuException(ErrorCodes.ERROR_POOLED_INSTANCE_CREATION_FAILED);
        }
    }

    /** 
     * Return a Poolable object to the pool.
     */
    public synchronized void returnObject(IPoolable pobject)
    {
        if (pobject != null)
        {
            // The object is reset before being stored back, so the pool only holds reset objects.
            pobject.reset();
            for (int i = 0; i < size; i++)
            {
                // Fills the first in-use slot, not the slot the object came from, so an object
                // never handed out can replace a live one and a double return frees two slots.
                if (inuse[i])
                {
                    pool[i] = pobject;
                    inuse[i] = false;
                    inUseCount--;
                    break; 
                }
            }
        }
    }  
    
    private void logMessage(String s)
    {
    }
    
}
