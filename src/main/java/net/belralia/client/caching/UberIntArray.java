/*
 * Keeps ints in a preallocated array with a separate logical length, so the array can be reset and
 * reused without reallocating. Slots within length that hold zeroValue count as empty: remove
 * writes zeroValue, findFree looks for it, and addUnique fills the first such slot, so zeroValue
 * must never be stored as real data. absoluteCapacity tracks the backing array's size. Only
 * resize, or initialise past capacity, allocates a new array, and allocation failures are logged
 * and rethrown.
 */
package net.belralia.client.caching;

import net.belralia.client.Controller;
import net.belralia.shared.BiNuException;
import net.belralia.shared.IPoolable;

public class UberIntArray implements IPoolable {

    private int absoluteCapacity;
    private int[] arInternal;
    /**
     * Public and writable directly. Every bounds check and scan here uses it rather than the
     * capacity.
     */
    public int length;
    //specified zeroValue must NOT be a valid element value
    private int zeroValue;

    /**
     * Defaults to 200 slots with 0 as the empty marker. length starts at 0, so no slot is usable
     * until a reset, resize or initialise.
     */
    public UberIntArray() throws OutOfMemoryError {

        this(200, 0);
    }

    public UberIntArray(int max) throws OutOfMemoryError {

        this(max, 0);
    }

    /**
     * The catch only logs the requested size, then rethrows the same error.
     */
    public UberIntArray(int max, int zeroVal) throws OutOfMemoryError {

        try {
            absoluteCapacity = max;
            arInternal = new int[max];
            length = 0;
            zeroValue = zeroVal;
        }
        catch(OutOfMemoryError oom) {

            logMessage(new StringBuffer().append("UberIntArray constructor OOM requesting ").append(max).append(" ints").toString());

            throw oom;
        }
    }

    /**
     * Prepares n empty slots. Within capacity it fills the first n with zeroValue; beyond capacity
     * it allocates a fresh array of exactly n, which becomes the new capacity. Example: with
     * capacity 200, initialise(50) gives length 50, and initialise(300) gives capacity and length
     * 300.
     */
    public void initialise(int inlength) {
        if(this.resetWouldFail(inlength)) {
            // Capacity too small, reallocate
            resize(inlength, false);
        } else {
            this.resetZero(inlength);
        }
    }
    
    /**
     * Returns the backing array itself, so writes through it skip the bounds checks, and slots
     * past length may hold stale values.
     */
    public int[] getInternal() {
    	return arInternal;
    }

    /**
     * Valid indexes run from 0 to length - 1; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getElement(int index) throws IllegalArgumentException {

        if(index < 0 || index >= length) {

            throw new ArrayIndexOutOfBoundsException();
        }

        return arInternal[index];
    }

    public void setElement(int index, int value) throws IllegalArgumentException {

        if(index < 0 || index >= length) {

            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("Invalid index : ").append(index).append(" for max len : ").append(length).toString());
        }

        arInternal[index] = value;
    }

    /**
     * Returns false if id is already present within length or no zeroValue slot is free; it never
     * grows length. Example: with length 3, zeroValue 0 and contents [5,0,7], addUnique(9) fills
     * slot 1 and returns true, while addUnique(5) returns false.
     */
    public boolean addUnique(int id) throws BiNuException {
        int index;
        boolean added = false;
        // This is expensive. If possible, don't use.
        // Check if id is already in array
        if ((index = indexOf(id)) == -1) {
            // See if we can find a free slot
            if ((index = findFree()) != -1) {
                // Insert id
                arInternal[index] = id;
                added = true;
            }
        }
        return added;
    }

    /**
     * this will sometimes be called with Ids that don't exist.
     * this is ok
     *
     */
    public void remove(int id) {
        // Clears every occurrence within length, not just the first. length is unchanged, so the
        // cleared slots become free for addUnique.
        int i;
        for (i = 0; i < length; i++) {
            if (arInternal[i] == id) {
                arInternal[i] = zeroValue;
            }
        }
    }

    /**
     * Sets length to 0 and leaves the contents untouched.
     */
    public void reset() throws IllegalArgumentException {

        _reset(0, false);
    }

    /**
     * Keeps the old contents, so slots up to the new length may hold values from earlier use;
     * resetZero clears them instead.
     */
    public void reset(int inlength) throws IllegalArgumentException {

        _reset(inlength, false);
    }

    public void resetZero(int inlength) throws IllegalArgumentException {
        
        _reset(inlength, true);
    }

    /**
     * True exactly when _reset would throw for this length.
     */
    public boolean resetWouldFail(int inlength) {
        return inlength > absoluteCapacity;
    }

    /**
     * Allocates only when the size changes; an equal size leaves everything as it is, including
     * length. Afterwards length equals the new capacity. With preserve, the first min(old, new)
     * values are copied and any extra slots hold zeroValue; without it, every slot holds
     * zeroValue.
     */
    public void resize(int inlength, boolean preserve) throws IllegalArgumentException, OutOfMemoryError {

        int tempAbsoluteCapacity = this.absoluteCapacity;

        try {

            if(inlength != this.absoluteCapacity) {
                int i;
                int[] temp = new int[inlength];

                if (zeroValue != 0) {
                    // Array is not initialised to zero. Initialise it
                    for (i = 0; i < inlength; i++) {
                        temp[i] = zeroValue;
                    }
                }

                if(preserve) {

                    if(inlength < this.absoluteCapacity) {

                        //assume shrink
                        System.arraycopy(arInternal, 0, temp, 0, temp.length);
                    }
                    else {

                        //assume grow
                        System.arraycopy(arInternal, 0, temp, 0, arInternal.length);
                    }
                }

                this.absoluteCapacity = inlength;
                arInternal = temp;
                length = this.absoluteCapacity;
            }
        }
        catch(OutOfMemoryError oom) {

            logMessage(new StringBuffer().append("UberIntArray OOM resizing from ").append(tempAbsoluteCapacity).append(" to ").append(inlength).append(" ints").toString());

            throw oom;
        }
    }

    /**
     * Scans only the logical part and returns the first matching index, or -1.
     */
    public int indexOf(int id) {

        int val, i, index = -1;

        for(i = 0; i < length; i++) {

            val = arInternal[i];

            if(val == id) {

                index = i;

                break;
            }
        }

        return index;
    }

    /**
     * Prints only the logical elements to standard output, for example [5,0,7].
     */
    public void printArray() {

        System.out.print("[");

        for(int i = 0; i < length; i++) {

            System.out.print(arInternal[i]);

            if(i != length - 1) {

                System.out.print(",");
            }
        }

        System.out.println("]");
    }

    /**
     * @exception IllegalArgumentException thrown if set to new max > max
     */
    private void _reset(int inlength, boolean zeroOut) throws IllegalArgumentException {

        if(inlength > absoluteCapacity) {

            throw new IllegalArgumentException(new StringBuffer().append("Cannot reset to length ").append(inlength).append(" absolute capacity is ").append(absoluteCapacity).toString());
        }

        length = inlength;

        if(zeroOut) {

            for(int i = 0; i < length; i++) {
                
                arInternal[i] = zeroValue;
            }
        }
    }

    /**
     * Returns the first slot within length that holds zeroValue, or -1.
     */
    private int findFree() {
        int index = -1;
        int val, i;

        for(i = 0; i < length; i++) {
            val = arInternal[i];
            if(val == zeroValue) {
                index = i;
                break;
            }
        }

        return index;
    }


    /**
     * Logs through Controller, tagged with this class's name.
     */
    private void logMessage(String mess) {

        Controller.logMessage(this.getClass().getName(), mess);
    }
}
