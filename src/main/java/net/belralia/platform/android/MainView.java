/*
 * A custom Android View that is built with splash colours from the config and waits for its first
 * non-zero size. It passes that size on to the activity, and then initialise sizes an ARGB_8888
 * back buffer, a Renderer and the swipe threshold from it. Before initialise succeeds, onDraw
 * paints only the splash colour and the lg bitmap straight to the screen. After that it draws
 * either the local status/error screen or the renderer's impression into the back buffer and
 * copies that buffer to the screen. Keys, taps and vertical flings become app key codes through
 * the EventMapper. The volatile state field, set by tripReset and resetComplete, stops painting
 * and most input while a reset runs.
 */
package net.belralia.platform.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import net.belralia.client.Controller;
import net.belralia.client.EventMapper;
import net.belralia.client.IMainCanvas;
import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.ImpressionManager;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.Utilities;
import net.belralia.platform.android.holybible.R;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;

// Main view of the client: renders impressions into an off-screen buffer, draws the
// local splash / status screens and turns key, touch and swipe input into app events.

public class MainView extends View implements IMainCanvas
{	
	/**
	 * Values of state: RUNNING allows drawing and input mapping, while RESETTING makes onDraw skip
	 * painting and the input handlers ignore mapped keys and touches.
	 */
	private static final int RUNNING = 0;
	private static final int RESETTING = 1;
	
	/**
	 * Height kept free at the bottom of the local screen: drawLocal clips message text to
	 * knownHeight minus this, so on a view 480 pixels high the text stops at y 460.
	 */
	private static final int GAUGE_FRAME_HEIGHT = 20;
	
	/**
	 * Written only by the synchronized tripReset and resetComplete and read by onDraw and the
	 * input handlers; volatile makes a write visible to the reading thread without a lock.
	 */
	private volatile int state;


	private Renderer renderer;	
	
	/**
	 * Duration of the most recent render in drawMain, in milliseconds; renderCount and
	 * totalRenderTime add up over all renders, so totalRenderTime / renderCount is the average.
	 */
	private long lastRenderTime;
	private int renderCount;
	private long totalRenderTime;

	private Controller controller;
	private ImpressionManager impressionManager;
	private EventMapper eventMapper;
	
	/**
	 * False until initialise or resume sets it; while false, onDraw paints the splash directly,
	 * because the back buffer and renderer may not exist yet.
	 */
	private boolean initialised;

	/**
	 * Text for the local status/error screen, set by onClientStateChanged and onErrorCondition and
	 * wrapped to the view width by getText.
	 */
	private String localMessage;	
	/**
	 * Both stay -1 until the first non-zero size arrives while running; they then fix the size of
	 * the back buffer, and later size changes do not update them.
	 */
	private int knownWidth;
	private int knownHeight;
	
	/**
	 * Set by onErrorCondition; under APPLICATION_STOP_ERROR it decides whether the stop icon is
	 * drawn and whether a tap in that corner counts.
	 */
	private boolean includeExitButton ;

	
	/**
	 * Fills with the splash background colour; used to clear both the screen and the back buffer.
	 */
	private Paint mainPaint;
	
	private Paint textPaint;
	private Paint activePaint;
	
	private GestureRecog gestureAdapter;
	private GestureDetector gestureDetector;
	
	
	/**
	 * All drawing after initialise goes into offscreen through offscreenGraphics, and onDraw then
	 * copies the whole bitmap out, so a frame that is not re-rendered keeps showing the previous
	 * contents.
	 */
	private Canvas offscreenGraphics;
	private Bitmap offscreen;
	
	private Paint diagPaint;
	/**
	 * Flipped by KEY_STAR in handleAppEvent.
	 */
	private boolean showDiagnostics;
	private static final int TEXT_MARGIN = 2;
	private static final int TEXT_LEADING = 2;
	/**
	 * Total horizontal padding taken off the view width before the local message is wrapped.
	 */
	private static final int TEXT_MSG_PADDING = 4 ;
	/**
	 * Extra gap between the bottom of the logo and the first description baseline.
	 */
	private static final int TEXT_VERT_OFFSET = 5 ;
	private StringBuffer diagBuff;
	
	
	/**
	 * Standard override to get key-press events.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		return handleKeyDown(keyCode,msg);
	}

	/**
	 * Fling listener that classifies a fling as a vertical swipe and records the kind in
	 * lastSwipeType; onTouchEvent reads it straight after gestureDetector.onTouchEvent returns.
	 */
	private class GestureRecog extends GestureDetector.SimpleOnGestureListener
	{
		public static final int SWIPE_NONE = 0;
		public static final int SWIPE_UP = 1;
		public static final int SWIPE_DOWN = 2;
		
		/**
		 * A fling counts only if its horizontal drift is at most SWIPE_MAX_OFF_PATH pixels, its
		 * vertical speed is above SWIPE_THRESHOLD_VELOCITY, and its vertical travel is more than
		 * SWIPE_MIN_DISTANCE_FACTOR of the screen height.
		 */
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final float SWIPE_MIN_DISTANCE_FACTOR = 0.2f ;
		
		// keep state from one detection for querying on the next :
		private int lastSwipeType;

		private int minSwipeDistance ;
		
		
		public GestureRecog()
		{
			super();
		}
		
		public synchronized boolean wasSwipeUp()
		{
			return (lastSwipeType == SWIPE_UP);
		}
		
		public synchronized boolean wasSwipeDown()
		{
			return (lastSwipeType == SWIPE_DOWN);
		}
		
		public void onSizeChanged(int screenWidth, int screenHeight)
		{
			// For a height of 800, 800 * 0.2 gives a minimum swipe of 160 pixels; until this runs
			// the minimum is 0.
			minSwipeDistance = (int)(screenHeight * SWIPE_MIN_DISTANCE_FACTOR);
			Log.i("BINU","GestureRecog::onSizeChanged - new msd = " + minSwipeDistance);
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			Log.i("BINU","GestureRecog::onFling");
			
			boolean handled = false ;
			// Cleared first so that a fling which fails the tests, or throws, leaves no stale
			// swipe for wasSwipeUp or wasSwipeDown to report.
			lastSwipeType = SWIPE_NONE ;
			
			try
			{
				if (Math.abs(e1.getX() - e2.getX()) <= SWIPE_MAX_OFF_PATH
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
				{
					// Screen y grows downward, so a positive e1 minus e2 means the finger moved
					// up: a start at 600 and an end at 400, with a minimum of 160, give 200 and
					// SWIPE_UP.
					if(e1.getY() - e2.getY() > minSwipeDistance)
					{
						lastSwipeType = SWIPE_UP ;
						handled = true ;
					}
					else if (e2.getY() - e1.getY() > minSwipeDistance) 
					{
						lastSwipeType = SWIPE_DOWN;
						handled = true ;
					}
				}
			}
			catch(Exception ex)
			{
				// Any exception while reading the events is treated as no swipe.
				handled = false ;
			}

			return handled ;
		}
	}
	
	
	/**
	 * Sets up only the paints and the gesture detector; the parts that depend on the controller
	 * wait for initialise, because the view size is not known yet.
	 */
	public MainView(Context context, AndroidConfigParameters parameters )
	{
		super(context);
		setFocusable(true);
		
		
		// initialise stuff which doesn't need the controller
		knownWidth = -1 ;
		knownHeight = -1 ;
	
		mainPaint = new Paint();
		
		int colour = parameters.splashBackgroundColour ;
		mainPaint.setColor(colour);
		mainPaint.setStyle(Paint.Style.FILL);

      	
        // Centre alignment makes each drawText x value the middle of the line, which is why
        // drawLocal passes the horizontal centre of the view.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        colour = parameters.splashTextColour ;
        textPaint.setColor(colour);
        Typeface typeFace = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
        textPaint.setTypeface(typeFace);
        textPaint.setTextSize(12);
        textPaint.setTextAlign(Paint.Align.CENTER);
		
        
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int navCircleColour = Color.BLUE;
        activePaint.setColor(navCircleColour);
        activePaint.setStyle(Paint.Style.STROKE);

        
		diagPaint = new Paint();
		
		
		gestureAdapter = new GestureRecog() ;
		// The detector reports to gestureAdapter; onTouchEvent feeds each event to the detector
		// and then asks the adapter which swipe it saw.
		gestureDetector = new GestureDetector(gestureAdapter);
	
		getResources();
		
		
		state = RUNNING;
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Reports the size to the activity only once, the first time a non-zero size arrives while
		// running, because initialise reads knownWidth and knownHeight and so must come after
		// this.
		super.onSizeChanged(w, h, oldw, oldh);
		
		Log.i("BINU","onSizeChanged " + w + " x " + h + " oldw = " + oldw + " x  oldh = " + oldh) ;
		
		// the first non-zero size tells the activity the view dimensions are known
		boolean dimsJustKnown = (knownWidth == -1 && knownHeight == -1 && w!=0 && h!=0)  ;
	
		// During a reset the first size is not recorded, so a later call can still trigger the
		// report.
		if(dimsJustKnown && state == RUNNING)
		{
			knownWidth = w ;
			knownHeight = h ;

			
			
			// The context must be a biNuMainActivity, otherwise this cast throws
			// ClassCastException.
			biNuMainActivity mainActivity = (biNuMainActivity)getContext();
			mainActivity.onMainViewSizeKnown() ;
		}
	}
	
	
	
	/**
	 * Precondition: knownWidth and knownHeight are already set, since they size the back buffer,
	 * the renderer and the swipe threshold.
	 */
	public void initialise(Controller controller, ImpressionManager impressionManager, EventMapper eventMapper)
	{
		try
		{
			this.controller = controller;
			this.impressionManager = impressionManager;
			this.eventMapper = eventMapper;
			
			// ARGB_8888 takes 4 bytes per pixel, so 480 x 800 needs 1,536,000 bytes; if allocation
			// fails, the OutOfMemoryError goes to the controller and initialised stays false.
			offscreen = Bitmap.createBitmap(knownWidth, knownHeight, Bitmap.Config.ARGB_8888);
			offscreenGraphics = new Canvas(offscreen) ;

			renderer = new Renderer(controller,impressionManager,this);
			renderer.onSizeChanged(knownWidth,knownHeight);
			
			gestureAdapter.onSizeChanged(knownWidth,knownHeight) ;
			
			// Set last, so that a failure earlier in this method leaves onDraw painting the splash
			// instead of using a buffer or renderer that is missing.
			initialised = true ;
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
	}
	
	
	
	public synchronized void tripReset()
	{
		// While RESETTING, onDraw skips painting, drawMain does not render, and mapped keys and
		// touches are ignored until resetComplete restores RUNNING.
		state = RESETTING;
	}
	
	public synchronized void resetComplete()
	{
		state = RUNNING;
	}	
	
	
	
///////////////////////////////////////////////////
//From IMainCanvas
///////////////////////////////////////////////////
	
	
	public void resume()
	{
		// Requires the renderer created by a successful initialise; it starts the renderer's
		// session and then marks the view ready to draw from the back buffer.
		renderer.onSessionStart() ;

		// only change state to ready for rendering here :
		initialised = true ;
	}
	
	public void shutDown()
	{
	}
	
	
	
	
	public void updateScreen()
	{
		// postInvalidate schedules onDraw on the UI thread and may be called from any thread.
		postInvalidate();
	}
	
	
	
	
	
	
	
/////////////////////////////////////////////////////////////////////////////////////////	
// Platform specific below here...
/////////////////////////////////////////////////////////////////////////////////////////	

	private String[] getText(int state, int screenWidth, Paint textPaint)
	{

		// Returns null when there is no message, a single line when the message fits within the
		// width minus padding, and otherwise the lines that Utilities.splitToArray makes from this
		// paint's measurements; for example, with a width of 320 the limit is 316, so a message
		// measuring 400 is wrapped.
		int maxTextWidth = screenWidth - TEXT_MSG_PADDING;
		
		String[] msg = null;
		
		if(localMessage!=null)
		{
        	int lenMessage = (int)textPaint.measureText(localMessage);
			if(lenMessage <= maxTextWidth)
			{
				msg = new String[1];	
				msg[0] = localMessage ;				
			}
			else
			{
				TextMeasurer tm = new TextMeasurer(textPaint);
				msg = Utilities.splitToArray(localMessage, tm, maxTextWidth);
			}			
		}

		return msg ;
	}
	
	private void logMessage(String s)
	{
		Controller.logMessage(getClass().getName(), s);
	}
	
	
	public boolean onTrackballEvent(MotionEvent event)
	{
		event.getAction() ;
		
		return super.onTrackballEvent(event);
	}
	
	
	public boolean onTouchEvent(MotionEvent event)
	{
		// The base handler runs first, but its result is not used: handled reflects only this
		// view's own mapping.
		super.onTouchEvent(event);
		
		boolean handled = false ;
		
		try
		{
			// Each touch first counts as user activity for the controller.
			controller.onActivity();
	
			// A tap released on the error icon leaves the error screen in any state, and handling
			// ends there.
			if(event.getAction() == MotionEvent.ACTION_UP && onErrorIcon((int)event.getX(), (int)event.getY()))
			{
				leaveErrorScreen();
				return true;
			}
			
			if(state == RUNNING)
			{
				// The listener returns true only from onFling for a vertical swipe, so other
				// events fall through to the tap and drag mapping below.
				boolean clickIsGesture = gestureDetector.onTouchEvent(event) ;
			
				if(clickIsGesture)
				{
					
					// Swipes map in reverse: a downward finger motion sends the key mapped from
					// DPAD_UP, and an upward one the key mapped from DPAD_DOWN.
					if(gestureAdapter.wasSwipeDown())
					{
						Log.i("BINU","Gesture was swipe down");
						
						int appKeyCode = eventMapper.mapKey(KeyEvent.KEYCODE_DPAD_UP);
						eventMapper.handleAppKeyEvent(appKeyCode);
						
						handled = true ;
					}
					
					else if(gestureAdapter.wasSwipeUp())
					{
						Log.i("BINU","Gesture was swipe up");
						int appKeyCode = eventMapper.mapKey(KeyEvent.KEYCODE_DPAD_DOWN);
						eventMapper.handleAppKeyEvent(appKeyCode);
						
						handled = true ;
					}
					
				}
				else
				{
					// Down and move pass coordinates to the event mapper, which says whether the
					// page needs redrawing; cancel does nothing.
					int action = event.getAction() ;
				
					boolean pageStateChanged = false ;
					
					switch(action)
					{
						case MotionEvent.ACTION_DOWN:
							int x = (int)event.getX() ;
							int y = (int)event.getY() ;					
							pageStateChanged = eventMapper.onTouchDown(x,y);
							handled = true ;
							break;
						case MotionEvent.ACTION_MOVE:
							x = (int)event.getX() ;
							y = (int)event.getY() ;					
							pageStateChanged = eventMapper.onTouchMove(x,y);
							handled = true ;
							break;
						case MotionEvent.ACTION_CANCEL:
							break;
						case MotionEvent.ACTION_UP:
							// On release the mapper turns the point into a logical key, with -1
							// meaning none; only a real key is dispatched, and it forces a redraw.
							int appEvent = -1 ;
							x = (int)event.getX() ;
							y = (int)event.getY() ;
							appEvent = eventMapper.modelGetTouchLogicalKey(x,y);
							if(appEvent!=-1)
							{
								pageStateChanged = true ;
								eventMapper.handleAppKeyEvent(appEvent);
							}
							handled = true ;
							break;
					}
						
					if(pageStateChanged)
					{
						updateScreen();
					}
				}
			}
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
		catch(Exception ex)
		{
			controller.handleException(ex);
		}
		
		return handled ;
	}
	
	
	public void onClientStateChanged(String message)
	{
		// Stores the message for drawLocal and asks for a redraw; a null message leaves only the
		// logo and the description lines.
		localMessage = message ;
		updateScreen() ;
	}
	
	
	
	public void onErrorCondition(String message, boolean includeExitButton)
	{
		this.localMessage = message;
		this.includeExitButton = includeExitButton ;
		updateScreen();
	}
		
	
	
	
	private void paintLocalNoBackBuffer(Canvas canvas)
	{
        // Used before initialise: it fills the view with the splash colour and draws the lg
        // bitmap, decoding it from resources on each call.
        int cWidth = getWidth();
        int cHeight = getHeight();
		
       	Log.i("BINU","paintLocalNoBackBuffer dims are " + cWidth + " x " + cHeight);

        
		int left = getLeft();
		int top = getTop();
		int right = getRight();
		int bottom = getBottom();


		canvas.clipRect(left, top, right, bottom);
		canvas.drawRect(left,top,right,bottom,mainPaint) ;
		
		Bitmap imgLogo = BitmapFactory.decodeResource(getResources(), R.drawable.lg);
		drawLogo(cWidth, cHeight, imgLogo, canvas) ;
	}
	

	// return the logo's top y co-ord
	private int drawLogo(int screenWidth, int screenHeight, Bitmap imgLogo, Canvas canvas)
	{
        // For a 320 x 480 screen and a 100 x 60 bitmap, x is (320-100)>>1 = 110 and y is
        // (480-60)>>3 = 52.
        int ccLogoX = ((screenWidth - imgLogo.getWidth()) >> 1);
 		
        // horizontally centred, placed an eighth of the spare height down from the top
        int ccLogoY = (screenHeight - imgLogo.getHeight()) >> 3;
                
        canvas.drawBitmap(imgLogo, ccLogoX, ccLogoY, null);
        
        return ccLogoY ;
	}
	
	

	private void drawLocal(int clientState, int opState, Canvas canvas)
	{
        // Lays out the status/error screen from the top down: background, lg bitmap, up to two
        // trimmed description lines from the controller, the wrapped local message, and on an
        // error a bottom-right icon; each vertical position comes from the one above it.
        int cWidth = getWidth();
        int cHeight = getHeight();
		
       	Log.i("BINU","drawLocal dims are " + cWidth + " x " + cHeight);

        
    	int ccCentreLine = cWidth >> 1;

		
		int left = getLeft();
		int top = getTop();
		int right = getRight();
		int bottom = getBottom();
		
		
		// REPLACE drops any clip still held by the reused back-buffer canvas from an earlier
		// frame.
		canvas.clipRect(left, top, right, bottom,Region.Op.REPLACE);
		canvas.drawRect(left,top,right,bottom,mainPaint) ;  
		
		
		Resources r = getResources() ;
		Bitmap imgLogo = BitmapFactory.decodeResource(r, R.drawable.lg);
		int ccLogoY = drawLogo(cWidth, cHeight, imgLogo, canvas) ;
		
		
		Paint.FontMetrics fm = textPaint.getFontMetrics();		
		
		// Font height spans the top and bottom extents; for example, a top of -11 and a bottom of
		// 3 give 14.
		int fontHeight = (int)(Math.abs(fm.top) + Math.abs(fm.bottom)) ;
		// For example, a logo top of 52, a logo height of 60, a font height of 14 and the offset
		// of 5 put the first baseline at 131.
		int ccDescription1BaselineY = ccLogoY + imgLogo.getHeight() + fontHeight + TEXT_VERT_OFFSET ;

		
		// server-supplied description lines, drawn below the logo
		String description1= controller.getDescriptionLine1() ;
		if(description1 != null && description1.trim().length() > 0)
		{
			description1 = description1.trim() ;			
				
		    canvas.drawText(description1, ccCentreLine, ccDescription1BaselineY, textPaint);
		}
		
		
		// The second baseline is placed even when the first line is blank, so positions stay
		// fixed: 131 + 14 + 2 = 147.
		int ccDescription2BaselineY = ccDescription1BaselineY + fontHeight + TEXT_LEADING ;
		
		
		String description2= controller.getDescriptionLine2() ;
		if(description2 != null && description2.trim().length() > 0)
		{
			description2 = description2.trim() ;
				
		    canvas.drawText(description2, ccCentreLine, ccDescription2BaselineY, textPaint);
		}
		
		
		int ccMainTextStartY = ccDescription2BaselineY ;
		
		String[] msg = getText(clientState, cWidth, textPaint);
		
		if(msg != null)
		{
			// The message starts three font heights below the second description (147 + 42 = 189);
			// the clip starts one font height higher, so the first line's glyphs stay visible.
			int ccMainTextY = ccMainTextStartY + (3 * fontHeight);
			
			// Lines below knownHeight minus the gauge band are clipped rather than dropped, and
			// each line moves down by fontHeight + 4.
			int ccMaxTextY = knownHeight - GAUGE_FRAME_HEIGHT ; 
			Rect textClip = new Rect(getLeft(),ccMainTextY-fontHeight,getWidth(),ccMaxTextY);
			canvas.clipRect(textClip, Region.Op.REPLACE);
			
			int leading = fontHeight + 4 ;
			
			ccMainTextStartY = ccMainTextY;
			
			
			for(int i=0; i < msg.length; i++)
			{
				String line = msg[i];
				
				// A null entry from the splitter draws nothing but still uses up a line of space.
				if(line != null)
				{
			    	canvas.drawText(line, ccCentreLine, ccMainTextStartY, textPaint);
				}
				
				ccMainTextStartY += leading;
			}
		}
		

		// Restores the full-view clip so that the text clip does not cut off the icons.
		canvas.clipRect(left, top, right, bottom,Region.Op.REPLACE);
		

		// local data op state : draw the stop or back icon
		if(opState == Controller.OP_STATE_DISPLAYING_ERROR)
		{
			if(clientState == ClientStates.APPLICATION_STOP_ERROR)
			{
				if(includeExitButton)
				{
			    	Bitmap imgStop = BitmapFactory.decodeResource(r, R.drawable.stop);
			    	int ccStopIconX = cWidth - imgStop.getWidth() - 2 ;
			    	
			    	int ccStopIconY = cHeight - imgStop.getHeight() - 2 ;

			    	canvas.drawBitmap(imgStop, ccStopIconX, ccStopIconY, null);
				}
			}
			else
			{
		    	Bitmap imgBack = BitmapFactory.decodeResource(r, R.drawable.back);
		    	int ccBackIconX = cWidth - imgBack.getWidth() - 2 ;
		    	int ccBackIconY = cHeight - imgBack.getHeight() - 2 ;

			    canvas.drawBitmap(imgBack, ccBackIconX, ccBackIconY, null);
			}
		}
	}
	
	
	
	/**
	 * True for a point on the icon that drawLocal shows on the error screen.
	 */
	private boolean onErrorIcon(int x, int y)
	{
		if(Controller.getOpState() != Controller.OP_STATE_DISPLAYING_ERROR
			|| (Controller.getAppState() == ClientStates.APPLICATION_STOP_ERROR && !includeExitButton))
		{
			return false;
		}
		// Decodes the same bitmap that drawLocal drew, so the hit area matches its size and runs
		// out to the right and bottom edges; for example, a 48-pixel icon on a 320 x 480 view
		// covers x >= 270 and y >= 430.
		int icon = (Controller.getAppState() == ClientStates.APPLICATION_STOP_ERROR) ? R.drawable.stop : R.drawable.back;
		Bitmap img = BitmapFactory.decodeResource(getResources(), icon);
		return x >= getWidth() - img.getWidth() - 2 && y >= getHeight() - img.getHeight() - 2;
	}
	
	/**
	 * Leaves the error screen as its icon shows: the stop icon exits, the back icon goes back to
	 * a page.
	 */
	private void leaveErrorScreen() throws Exception
	{
		if(Controller.getAppState() == ClientStates.APPLICATION_STOP_ERROR)
		{
			controller.shutDownApplication();
		}
		else
		{
			controller.localNavigateBack();
		}
	}
	
	
	protected void onDraw(Canvas canvas)
	{
		// Paints nothing while resetting. Otherwise it paints the splash straight to the screen
		// until initialised, and after that draws into the back buffer: auxiliary client states
		// always get the local screen, while other states draw the impression or the error screen
		// depending on the op state. Any other op state leaves the buffer as it is, and the buffer
		// is then copied to the screen.
		if(state == RESETTING)
		{
			logMessage("paint skipped due to reset");
		}
		else
		{
			try
			{
				// Utilities.checkForOOM runs before and after painting; an OutOfMemoryError from
				// it or from drawing goes to controller.handleOutOfMemory.
				Utilities.checkForOOM();
				
				if(!initialised)
				{
					// just need the local messages while completing service bootstrap
					paintLocalNoBackBuffer(canvas);
				}
				else
				{
					int clientState = Controller.getAppState();
					int opState = Controller.getOpState(); 
					
					if(ClientStates.isAuxillaryState(clientState))
					{
						drawLocal(clientState,opState,offscreenGraphics);
					}
					else
					{
						switch(opState)
						{
							case Controller.OP_STATE_DISPLAYING_IMPRESSION :
							{
								drawMain(offscreenGraphics);
								break ;
							}
								
							case Controller.OP_STATE_DISPLAYING_ERROR :
							{
								drawLocal(clientState,opState,offscreenGraphics);
								break ;
							}
							
							default:
								break ;
						}
					}
					
					// copy the back buffer to the screen
					canvas.drawBitmap(offscreen, 0,0, null);
				
				}
				
				Utilities.checkForOOM();
			}
			catch(OutOfMemoryError oom)
			{
				controller.handleOutOfMemory(oom);
			}
			catch(Exception ex)
			{
				controller.handleException(ex);
			}
		}
	}
	
	
	/**
	 * Clears the back buffer and renders the current impression in APPLICATION_STARTED while running and
	 * when it is renderable; otherwise only clears it, or in APPLICATION_STARTED keeps it.
	 */
	private void drawMain(Canvas canvas) throws OutOfMemoryError,Exception
	{
		int left = getLeft();
		int top = getTop();
		int right = getRight();
		int bottom = getBottom();
		
		canvas.clipRect(left, top, right, bottom);
		
		if(Controller.getAppState() == ClientStates.APPLICATION_STARTED 
		&& state == RUNNING)
		{
			// When onPreDraw returns false the buffer is kept as it is; it is cleared to the
			// background colour only before a render.
			boolean renderable = impressionManager.onPreDraw();  // paging etc, decide if really to be rendered	
			
			if(renderable)
			{
				logMessage("MainCanvas : current impression is renderable");
				canvas.drawRect(left,top,right,bottom,mainPaint) ;

				// Render time is recorded both in this view's counters and in Statistics and
				// Controller.pageRenderCompletedTime; for example, a start at 1000 ms and a finish
				// at 1040 ms add 40 ms and one render.
				long starttime = System.currentTimeMillis();

				renderer.draw(canvas);

				long finishTime = System.currentTimeMillis();
				
				lastRenderTime = finishTime - starttime; 
				renderCount++ ;
				totalRenderTime += lastRenderTime;
				
				Controller.pageRenderCompletedTime = finishTime;	
				Statistics.totalTimePageRenders += (finishTime - starttime);					
				Statistics.numberPageRenders++;
			}
			else
			{
				logMessage("MainCanvas : current impression is not renderable : using existing buffer");
			}
		}
		else
		{
			canvas.drawRect(left,top,right,bottom,mainPaint) ;
		}
	}

	
		
	private void drawGauge(Canvas canvas)
	{
		int left = getLeft();
		int top = getTop();
		int right = getRight();
		int bottom = getBottom();
		
        canvas.clipRect(left, top, right, bottom);
        
        canvas.drawBitmap(offscreen, 0,0, null);
	}
	
	
	public void imageInflationCompleted(Img[] images)
	{
		// Passes the inflated images to the renderer and then asks for a redraw so they appear.
		try
		{
			Utilities.checkForOOM();
			renderer.imageInflationCompleted(images);
			updateScreen();
			Utilities.checkForOOM();
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
	}

	
	public void onNewImpression(Impression newImpression)
	{
		// Passes the new impression to the renderer without asking for a redraw itself.
		try
		{
			Utilities.checkForOOM();
			renderer.onNewImpression(newImpression);
			Utilities.checkForOOM();
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
	}
	
	public void reset() throws Exception,OutOfMemoryError
	{
		// Unlike the other renderer calls here, any failure goes back to the caller.
		renderer.reset();
	}
	
	
	public void openPopUp(SegmentBase popUpSegment)
	{
		// Redraws straight away after opening the pop-up; only OutOfMemoryError is caught here,
		// and it is passed to the controller.
		try
		{
			renderer.openPopUp(popUpSegment) ;
			updateScreen();
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
	}

	
	public void closePopUp()
	{
		try
		{
			renderer.closePopUp();
			updateScreen();
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
	}
	
	
	public boolean isVisible()
	{
		// Only VISIBLE counts; INVISIBLE and GONE both return false.
		int vis = getVisibility();
		return (vis == View.VISIBLE) ;
	}
	
	
	public synchronized void startAnimation()
	{
	}
	
	
	public synchronized void stopAnimation() 
	{
	}
	
	public boolean handleKeyDown(int keyCode, KeyEvent msg)
	{
		// The back key on an error screen always leaves that screen, even during a reset.
		// Otherwise, while running, a key with an app mapping goes to handleAppEvent and counts as
		// handled, and an unmapped key falls back to the View default; while resetting, other keys
		// return false.
		boolean handled = false ;
		
		try
		{
			controller.onActivity();
		
			if(keyCode == KeyEvent.KEYCODE_BACK && Controller.getOpState() == Controller.OP_STATE_DISPLAYING_ERROR)
			{
				leaveErrorScreen();
				return true;
			}
			
			if(state == RUNNING)
			{					
				int appKeyCode = eventMapper.mapKey(keyCode) ;

				
				// KEY_INVALID : the key has no app mapping
				if(appKeyCode != ClientEnumerations.KEY_INVALID)
				{
					handled = true ;
					
					handleAppEvent(appKeyCode);
				}
				else
				{
					handled = super.onKeyDown(keyCode, msg);
				}
			}
		}
		catch(OutOfMemoryError oom)
		{
			controller.handleOutOfMemory(oom);
		}
		catch(Exception ex)
		{
			controller.handleException(ex);
		}
		
		
		return handled ;
	}
	
	
	
	private void handleAppEvent(int appEvent) throws Exception,OutOfMemoryError
	{
		// Handles direction, select and star keys locally where it can, passes the key to the
		// event mapper only when nothing changed locally, and asks for a redraw at the end in
		// every case.
		boolean pageStateChanged = false;
		
		switch(appEvent)
		{
		
			// When modelCanScrollRight is false the key is rewritten to KEY_DOWN and dispatched as
			// that below; KEY_LEFT is likewise rewritten to KEY_UP.
			case ClientEnumerations.KEY_RIGHT:

						pageStateChanged = eventMapper.modelCanScrollRight();
						if(!pageStateChanged)
						{
							appEvent = ClientEnumerations.KEY_DOWN;
						}
						break;
					
			case ClientEnumerations.KEY_LEFT:

						pageStateChanged = eventMapper.modelCanScrollLeft();
						if(!pageStateChanged)
						{
							appEvent = ClientEnumerations.KEY_UP;
						}
						break;
						
			case ClientEnumerations.KEY_UP:
					// With client-side scrolling the renderer scrolls itself, otherwise the model
					// is asked; in either case a false result sends the key on to the mapper.
					if(renderer.getScrollManager().usingClientSideScrolling())
					{
						pageStateChanged = renderer.onScrollUp();
					}
					else
					{
						pageStateChanged = eventMapper.modelCanScrollUp();
					}
					
					break;

			case ClientEnumerations.KEY_DOWN:
					if(renderer.getScrollManager().usingClientSideScrolling())
					{
						pageStateChanged = renderer.onScrollDown();
					}
					else
					{
						pageStateChanged = eventMapper.modelCanScrollDown();
					}
					break;

			// Toggling diagnostics happens only here, so the mapper never receives KEY_STAR.
			case ClientEnumerations.KEY_STAR:
					showDiagnostics = !showDiagnostics ;
					pageStateChanged = true ;
					break;

			case ClientEnumerations.KEY_SELECT:					
					byte key = eventMapper.modelGetSelectLogicalKey() ;
					// -1 means there is no select target, and then KEY_SELECT itself is passed to
					// the mapper.
					if(key != -1)
					{
						pageStateChanged = true ;
						eventMapper.handleAppKeyEvent(key);
					}
					break ;
		
		}

		
		// A true pageStateChanged means the key was already handled locally or dispatched, so it
		// is not sent a second time.
		if(!pageStateChanged)
		{
			eventMapper.handleAppKeyEvent(appEvent);
		}
		updateScreen();
	}
}
