package net.belralia.shared;

/**
 * Interface for poolable instances
 */
public interface IPoolable {

   /**
    * Reset the instance's state so it can be reused
    */
   public void reset();
   
}
