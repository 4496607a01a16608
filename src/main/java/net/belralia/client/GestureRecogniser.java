/*
 * Recognises vertical swipes from a single touch sequence. onTouchDown clears the history and
 * records the start time, and onTouchMove and onTouchUp append samples to it. gestureDetected then
 * compares the first and last stored samples and classifies the sequence as swipe up, swipe down
 * or none. The classification, the vertical distance and the speed are stored in fields, so
 * wasSwipeUp, wasSwipeDown, getLastDy and getLastSpeed describe the most recent gestureDetected
 * call. The minimum swipe distance scales with screen height and is recomputed by onSizeChanged.
 */
package net.belralia.client;

public class GestureRecogniser
{	
    private static final int 	TOUCH_DOWN 					= 0;
    private static final int 	TOUCH_MOVE 					= 1;
    private static final int 	TOUCH_UP 					= 2;
    
    private static final int 	SWIPE_NONE 					= 0;
    private static final int 	SWIPE_UP 					= 1;
    private static final int 	SWIPE_DOWN 					= 2;
    
    /**
     * Largest horizontal drift, in pixels, between the first and last samples that still counts as
     * a vertical swipe.
     */
    private static final int 	SWIPE_MAX_OFF_PATH 			= 250;
    /**
     * Vertical speed, in pixels per second, that must be exceeded before a swipe is considered.
     */
    private static final int 	SWIPE_THRESHOLD_VELOCITY 	= 200;
    
    private static final int 	MAX_TOUCH_HISTORY 			= 10;
    /**
     * Fraction of screen height a swipe must exceed in vertical travel.
     */
    private static       float 	SWIPE_MIN_DISTANCE_FACTOR   = 0.2f;
    
    
    private 	int minSwipeDistance;

    private 	int lastDy;
    private 	int lastSpeed;
    private 	int lastGestureType;
    
    private 	long tmStart;
    private 	int  cntTouches;
    private 	int  idxTouchInsert;
    
    /**
     * Flat buffer holding up to MAX_TOUCH_HISTORY samples of four ints each: x, y, event type, and
     * milliseconds since touch-down.
     */
    private		int touchHistory[];
    
    
    public GestureRecogniser(int screenWidth, int screenHeight)
    {
    	touchHistory = new int [MAX_TOUCH_HISTORY*4];
    	// Only the height is used; an 800-pixel-high screen gives a minimum swipe of 160 pixels.
    	minSwipeDistance = (int)(screenHeight * SWIPE_MIN_DISTANCE_FACTOR);
    }

    
    public void onSizeChanged(int screenWidth, int screenHeight)
    {
    	minSwipeDistance = (int)(screenHeight * SWIPE_MIN_DISTANCE_FACTOR);
    }


    
    public boolean wasSwipeUp()
    {
    	return lastGestureType == SWIPE_UP;
    }


    public boolean wasSwipeDown()
    {
    	return lastGestureType == SWIPE_DOWN;
    }


    public int getLastDy()
    {
    	return lastDy;
    }
    
    
    public int getLastSpeed()
    {
    	return lastSpeed;
    }
    
    
    public int getDyThreshold()
    {
    	return minSwipeDistance;
    }
    

    
    public void onTouchDown(int x, int y)
    {
    	idxTouchInsert	= 0;
        cntTouches 		= 0;
    	// Each sequence must start here, so that samples from an earlier gesture are cleared and
    	// later times are measured from this moment.
    	tmStart 		= System.currentTimeMillis();
    	
    	add(x,y,TOUCH_DOWN);
    }


    public void onTouchMove(int x, int y)
    {
    	add(x,y,TOUCH_MOVE);
    }


    public void onTouchUp(int x, int y)
    {
    	add(x,y,TOUCH_UP);
    }


    public boolean gestureDetected()
    {
    	boolean detected = false;
    	
        // check to see if a gesture was performed
    	
        if (cntTouches > 1) 
        {
			int x1 = touchHistory[0];
			int y1 = touchHistory[1];
			int type1 = touchHistory[2];
			int time1 = touchHistory[3];

			// Offset of the last stored sample; with ten samples stored it is 36. Events after the
			// tenth are not stored, so the last sample may be a move rather than the touch-up.
			int idxLast = (cntTouches-1)*4;
			
			int x2 = touchHistory[idxLast];
			int y2 = touchHistory[idxLast+1];
			int type2 = touchHistory[idxLast+2];
			int time2 = touchHistory[idxLast+3];
			
			detected = analyze(x1,y1,type1,time1,x2,y2,type2,time2);
        }
        
        return detected;
    }
    
    
    
    
    private boolean analyze(int x1, int y1, int type1, int time1, int x2, int y2, int type2, int time2)
    {
        boolean handled = false;
        lastGestureType = SWIPE_NONE;
        
        // The first sample always stores time 0, so this is the last sample's offset from
        // touch-down.
        int dtMilliSecs = time2 - time1;
        
        // distance, in pixels, that was moved vertically (up or down)
        
		int dy = Math.abs(y1-y2);
		lastDy = dy;
		
		if (dy==0)
			lastSpeed=0;

		
        // make sure delta Y can be validated
        
        if ((dy 		  != 0) && 
        	(dtMilliSecs  != 0) && 
        	(Math.abs(x1-x2) <= SWIPE_MAX_OFF_PATH)) 
        {
            // speed must be in pixels per second
        	
            int vy = dy * 1000 / dtMilliSecs;
            
            // For example, 300 pixels in 500 ms gives 300*1000/500 = 600 pixels per second, which
            // is above the 200 threshold.
            lastSpeed = vy;

            // see if speed is greater than threshold
            
            if (vy > SWIPE_THRESHOLD_VELOCITY) 
            {
            	// A positive y1-y2 means the touch ended at a smaller y than it began, and that is
            	// classed as up. On an 800-pixel screen this travel must be more than 160.
            	if ((y1 - y2) > minSwipeDistance) 
            	{
            		lastGestureType = SWIPE_UP;
            		handled = true;
            	}
            	else if ((y2 - y1) > minSwipeDistance) 
            	{
            		lastGestureType = SWIPE_DOWN;
            		handled = true;
            	}
            }
        }

        return handled;
    }


    private void add(int x, int y, int type)
    {
    	// When the buffer is full, new samples are dropped rather than overwriting older ones.
    	if (cntTouches < MAX_TOUCH_HISTORY)
    	{
        	touchHistory[idxTouchInsert]   = x;
        	touchHistory[idxTouchInsert+1] = y;
        	touchHistory[idxTouchInsert+2] = type;

        	// The touch-down sample gets time 0; later samples store the elapsed milliseconds
        	// since onTouchDown, narrowed to int.
        	if (cntTouches==0)
        		touchHistory[idxTouchInsert+3] = 0;
        	else
        		touchHistory[idxTouchInsert+3] = (int) (System.currentTimeMillis() - tmStart);
        	
        	idxTouchInsert += 4;
  	        cntTouches++;
    	}
    }
}
