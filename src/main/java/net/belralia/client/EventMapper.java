package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Routes input to one of two interaction models: the popup model while it is in use, otherwise the
 * impression model. Public entry points are synchronized on this mapper.
 */
public class EventMapper
{
	// public region

	public EventMapper(Controller aController,ImpressionManager anImpressionManager,IPlatformController aPlatformController)
	{
		iController			= aController;
		iImpressionManager	= anImpressionManager;
		iPlatformController	= aPlatformController;

		// create the impression and popup models

		boolean bIsImpressmodel = true;

		// The flag passed to each model is true only for the impression model; the popup model
		// gets its negation. The two numbers differ per model (10,30 here, 1,10 for the popup).
		iImpressionModel = new InteractionModel(10,30,bIsImpressmodel);	// primary interaction model

		iPopUpModel = new InteractionModel(1,10,!bIsImpressmodel);	// popup model
	}

	public synchronized
	void reset()
	{
		// The popup is closed through closePopup so the platform view is told too, not just the
		// model reset.
		if(iPopUpModel.inUse())
		{
			closePopup();
		}
		iImpressionModel.reset();
		iPopUpModel.reset();
	}

	
	public  int mapKey(int aKeyCode)
	{
		return iPlatformController.toApplicationKey(aKeyCode);
	}

	public synchronized 
	InteractionModel getCurrentInteractionModel()
	{
		// An in-use popup takes all input until it is closed, so every touch and key query below
		// goes to it.
		if(iPopUpModel.inUse())
		{
			return iPopUpModel;
		}
		return iImpressionModel;
	}
	

	public synchronized 
	InteractionModel getImpressionInteractionModel()
	{
		return iImpressionModel;
	}


	// A new impression has been received by the controller. Add segnav and geometry maps to the relevant model.

	public synchronized 
	void onNewImpression(Impression anImpression) throws BiNuException
	{
		// when a new impression is rendered we always want to clear the interaction model
		iImpressionModel.onNewImpression(anImpression);
	}


	// The given impression has been updated. If necessary, redirect privately cached segnav and geometry maps to the correct model (from the associated impression).

	public synchronized 
	void onUpdateImpression(Impression anImpression) throws BiNuException
	{
		// TODO investigate more efficient update strategy

		// when a new impression is rendered we always want to clear the interaction model
		if(iPopUpModel.inUse())
		{
			// Any open popup is closed first, so input returns to the impression model that is
			// rebuilt next.
			closePopup();
		}
		iImpressionModel.onNewImpression(anImpression);
	}


	// Update a model using the nav and geom maps for a given segment

	public synchronized 
	void updateModel(SegmentBase aSegment) throws BiNuException
	{
		InteractionModel model = iImpressionModel;

		// Context type 1 marks a popup segment; its maps go to the popup model rather than the
		// impression model.
		if(iImpressionManager.findSegmentContextType(aSegment.iId) == 1) // popup context
		{
			model = iPopUpModel;
		}

		if(aSegment.hasKeyMap())
		{
			logMessage("Segment " + aSegment.iId + " has a keymap");

			model.addSegmentNavigationMap(aSegment.iId,aSegment.iNavMapPacketRaw);
		}
		if(aSegment.hasGeometryDefinition())
		{
			logMessage("Segment " + aSegment.iId + " has geometry");

			// Geometry is added only when a keymap also exists; geometry alone is logged and
			// dropped.
			if(aSegment.hasKeyMap())
			{
				model.addGeometryMap(aSegment.iId,aSegment.iGeometryPacketRaw);
			}
			else
			{
				logMessage("*** WARNING : Segment " + aSegment.iId + " geometry but has no keymap !! Model not updated");
			}
		}
	}
		

	// Determine if the given coodinate lies within a touchable area.

	public synchronized 
	boolean inTouchArea(int x,int y) throws Exception, OutOfMemoryError
	{
		InteractionModel model = getCurrentInteractionModel();

		boolean retVal = model.inTouchArea(x,y);

		return retVal;
	}


	// A touch-down event has been received. Identify if the coodinate falls within an active touch area and if so record the touch location.
	// Return true if we need to repaint the screen (because the active key changed)

	public synchronized 
	boolean onTouchDown(int x,int y) throws Exception, OutOfMemoryError
	{
		InteractionModel model = getCurrentInteractionModel();

		boolean retVal = model.touchAt(x,y);

		return retVal;
	}


	// A touch-move event has been received.

	public synchronized 
	boolean onTouchMove(int x,int y) throws Exception, OutOfMemoryError
	{
		// update the active key if x,y hits a touch area

		// see whether the user dragged under a live area

		InteractionModel model = getCurrentInteractionModel();

		// Move uses the same hit test as touch-down, so dragging onto another area changes the
		// active key.
		boolean retVal = model.touchAt(x,y);

		return retVal;
	}


	// Determine if the last down-touch has generated a navigation-up key-event.

	public synchronized 
	boolean modelCanScrollUp()
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.navUpToPrevious();
	}


	// Determine if the last down-touch has generated a navigation-down key-event.

	public synchronized 
	boolean modelCanScrollDown()
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.navDownToNext();
	}


	// Determine if the last down-touch has generated a navigation-left key-event.

	public synchronized 
	boolean modelCanScrollLeft()
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.navLeftToPrevious();
	}


	// Determine if the last down-touch has generated a navigation-right key-event.

	public synchronized 
	boolean modelCanScrollRight()
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.navRightToNext();
	}


	// Determine if the last down-touch has generated a select key-event. Return the logical key.

	public synchronized 
	byte modelGetSelectLogicalKey()
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.getActiveLogicalKey();
	}


	// Determine if the given up-touch coordindate falls within the active touch area. Return the associated logical key.

	public synchronized 
	int modelGetTouchLogicalKey(int x,int y) throws Exception, OutOfMemoryError
	{
		InteractionModel model = getCurrentInteractionModel();
		return model.touchUp(x,y);
	}


	// A physical application-key event has occurred. Identify any associated action and execute.

	public synchronized 
	void handleAppKeyEvent(int anAppKeyCode) throws BiNuException
	{
		// execute any associated action
		executeKeymapAction(anAppKeyCode);
	}
		

	// Execute the keymap action associated with the given logical key-code

	private 
	void executeKeymapAction(int anAppKeyCode) throws BiNuException
	{
		// Single-element arrays act as out parameters for mapKeyCode; -1 in either means no target
		// was found.
		int[] targetType = {-1};
		int[] targetId = {-1};

		// use the current model

		InteractionModel model = getCurrentInteractionModel();
		
		// identify the target
		
		model.mapKeyCode(anAppKeyCode,targetType,targetId);

		logMessage("Keymap Target Type = " + targetType[0] + " Target Id = " + targetId[0]);

		// Nothing happens, and no popup closes, unless both type and id were resolved.
		if(targetType[0] != -1 && targetId[0] != -1) // we were able to identify a valid target
		{
			// only close the popup automatically for popus
			if(model == iPopUpModel)
			{
				closePopup();
			}

			// take action
			switch(targetType[0])
			{
				// Target types: 0 is an impression id, 1 a segment id, 2 a built-in action id;
				// other values are ignored.
				case ClientEnumerations.KEYMAP_TARGET_IMPRESSION:		// impression target

					iController.moveToImpression(targetId[0]);

					break;
					
				case ClientEnumerations.KEYMAP_TARGET_SEGMENT:		// segment target

					executeSegmentAction(targetId[0]);

					break;

				case ClientEnumerations.KEYMAP_TARGET_ACTION:		// key action target

					executeTargetAction(targetId[0]);

					break;

				default:
					break;
			}
		}
	}


	// Execute the action associated with the given logical key-code

	private 
	void executeTargetAction(int aTargetId) throws BiNuException
	{
		// Built-in actions: 0 closes the popup, 1 exits, 2 navigates back. Unknown ids are only
		// logged.
		switch(aTargetId)
		{
			case ClientEnumerations.ACTION_TARGET_CLOSE_POPUP:		// close popup

				closePopup();

				break;

			case ClientEnumerations.ACTION_TARGET_EXIT_BINU:		// exit application

				iController.shutDownApplication();

				break;

			case ClientEnumerations.ACTION_TARGET_BACK:		// navigate back

				iController.navigateBack();

				break;

			default:

				logMessage("Bad targetid for target action : " + aTargetId);
				break;
		}
	}


	// Execute the given segment action

	private 
	void executeSegmentAction(int aSegmentId) throws BiNuException
	{
		SegmentBase segment = iImpressionManager.getSegment(aSegmentId);

		if(segment != null)
		{
			// Only type 1 (popup) and type 6 (external application) segments have actions.
			if(segment.iType == ClientEnumerations.COMPONENT_DISPLAY_SEG) // it's a popup
			{
				// open the popup

				int gcPopUpLoc[] = new int[2];

				iImpressionManager.getPopupSegmentLocation(aSegmentId,gcPopUpLoc);

				openPopup(gcPopUpLoc,segment);
			}
			else if(segment.iType == ClientEnumerations.COMPONENT_EXTERNAL) // external application segment
			{
				// perform the internal or external action

				ExternalAppSegment actionSegment = (ExternalAppSegment) segment;

				// Application types: 0 opens the encoded parameter in the browser, 1 exits, 2
				// closes the popup; others do nothing.
				switch(actionSegment.iApplicationType)
				{
					case ClientEnumerations.APP_EXT_OPEN_BROWSER:		// browser
					{
						String url = Utilities.encode(actionSegment.iParameter);
						iPlatformController.openBrowser(url,true);
						
						break;
					}
					case ClientEnumerations.APP_EXT_EXIT_BINU:		// terminate
					{
						iController.shutDownApplication();
						
						break;
					}
					case ClientEnumerations.APP_EXT_CLOSE_POPUP:		// close popup
					{
						closePopup();
						
						break;
					}
					default:
						break;
				}
			}
			else
			{
				logMessage("Cannot execute action for segment " +  aSegmentId + " invalid segment type " + segment.iType);
			}
		}
		else
		{
			logMessage("Cannot execute action for missing segment " +  aSegmentId);
		}
	}


	private void openPopup(int[] aPopUpLoc,SegmentBase aPopUpSegment) throws BiNuException
	{
		// The segment's logical index is cleared before the model is set up from it.
		aPopUpSegment.iLogicalIndex = -1;
		// The model is initialised before the platform shows the popup, so input arriving once it
		// is visible finds a ready model.
		iPopUpModel.initialise(aPopUpLoc[0],aPopUpLoc[1],aPopUpSegment);
		iPlatformController.openPopUp(aPopUpSegment);
	}

	private void closePopup()
	{
		iPopUpModel.reset();
		iPlatformController.closePopUp();
	}

	private
	void logMessage(String aMessage)
	{
		Controller.logMessage(getClass().getName(),aMessage);
	}

	// private region

	// attributes

	private Controller					iController;
	private ImpressionManager			iImpressionManager;
	private IPlatformController			iPlatformController;

	private InteractionModel			iImpressionModel;		// primary model, encapsulates maps defined by current impression
	private InteractionModel			iPopUpModel;			// alternative model, encapsulates maps defined within a popup overlay
}
