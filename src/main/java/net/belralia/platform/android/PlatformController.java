/*
 * Bridges the client library to Android: it builds the environment descriptor from config
 * parameters, display size and the app version, and serves the library's callbacks. It handles
 * those callbacks by mapping key codes, looking up message strings, showing dialogs, toasts and
 * the text-entry activity, and opening the browser. Most work is handed to the owning activity and
 * the main view. Dialog answers and the out-of-date timer reach the client library through the
 * controller set by setControllerDelegator, so that must be set before either can fire. A single
 * int field carries a pushed impression id from its prompt to the prompt's answer.
 */
package net.belralia.platform.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.client.EnvironmentDesciptor;
import net.belralia.client.IPlatformController;
import net.belralia.client.SegmentBase;
import net.belralia.client.TextEntryInfo;
import net.belralia.client.TextEntryItem;
import net.belralia.client.TextEntrySegment;
import net.belralia.platform.android.holybible.R;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

/**
 * Android implementation of the platform controller. The client library is
 * given the environment descriptor built here and calls back through the
 * delegator to reach Android specific code.
 */

public class PlatformController implements IPlatformController {

	private MainView mainView;
	/**
	 * Null until setControllerDelegator is called; the impression dialog listener and the
	 * out-of-date timer task both call through it.
	 */
	private Controller controller;
	private biNuMainActivity mainActivity;
	private AndroidConfigParameters parameters;

	/**
	 * Impression id of the prompt awaiting an answer, or -1 when none is pending; onImpressionPush
	 * sets it and the dialog listener reads and resets it.
	 */
	private int impressionPushIdAfterPrompt;

	public PlatformController(biNuMainActivity mainActivity, MainView mainView,
			AndroidConfigParameters parameters) {
		this.mainActivity = mainActivity;
		this.mainView = mainView;

		this.parameters = parameters;
		impressionPushIdAfterPrompt = -1;

	}

	public void setControllerDelegator(Controller controller) {
		this.controller = controller;
	}

	/**
	 * Method used to set the environment descriptor that provides 'platform
	 * specific' details to the client library
	 */
	public EnvironmentDesciptor setupEnvironment(int commsPriority,
			int storagePriority) {
		// Screen width and height are read from the default display at the time of this call.
		Display d = mainActivity.getWindowManager().getDefaultDisplay();

		// The splash colours go into static AppParameters fields, so this call changes shared
		// state beyond the returned descriptor.
		AppParameters.SPLASH_BACKGROUND = parameters.splashBackgroundColour;
		AppParameters.SPLASH_TEXT = parameters.splashTextColour;

		EnvironmentDesciptor env = new EnvironmentDesciptor();

		String s = getVersion();

		// The version must hold exactly two dots with numbers between them: "3.2.15" gives pos1 1
		// and pos2 3, so major 3, minor 2, build 15. With one dot the minor substring throws, and
		// with three dots the minor part contains a dot and parseInt throws.
		int pos1 = s.indexOf('.');
		int pos2 = s.lastIndexOf('.');

		env.versionMajor = Integer.parseInt(s.substring(0, pos1));
		env.versionMinor = Integer.parseInt(s.substring(pos1 + 1, pos2));
		env.versionBuild = Integer.parseInt(s.substring(pos2 + 1));

		env.serverAddress = parameters.serverAddress;
		env.serverPort = parameters.serverPort;
		env.homePageUrl = parameters.homePage;
		env.startPageUrl = parameters.startPage;

		env.supportsJPEG = true;
		env.screenWidth = d.getWidth();
		env.screenHeight = d.getHeight();
		env.locale = "en-AU";
		env.platformIdentity = "BiNu_Android";

		env.commsPriority = commsPriority;
		env.storagePriority = storagePriority;
		// The comms and storage implementations are passed as fully qualified class names, not as
		// instances.
		env.commsSocketImpl = "net.belralia.platform.android.CommsSocket";
		env.storageImpl = "net.belralia.platform.android.storage.StorageSys";

		// The remaining capabilities are fixed whatever the device: touch screen on, and QWERTY,
		// location, audio types, HTTP comms and status sending off.
		env.deviceIdFromConfigFile = 0;
		env.hasTouchScreen = true;
		env.hasQWERTY = false;

		env.supportsLocation = false;
		env.supportedAudioTypes = null;
		
		env.useHTTPComms = false;
		
		env.sendStatus = false;
		

		return env;
	}

	/**
	 * Does nothing with the initial impression id.
	 */
	public void platformStarted(int initialImpressionId) {

	}

	public int toApplicationKey(int keyCode) {

		// Android's digit key codes are contiguous, so KEYCODE_7 minus KEYCODE_0 yields 7; the ten
		// digit keys map to application keys 0 to 9.
		if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
			return keyCode - KeyEvent.KEYCODE_0;
		}

		// application key codes used by the client library
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
			return ClientEnumerations.KEY_STAR;

		case KeyEvent.KEYCODE_POUND:
			return ClientEnumerations.KEY_POUND;

		case KeyEvent.KEYCODE_DPAD_CENTER:
			return ClientEnumerations.KEY_SELECT;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return ClientEnumerations.KEY_DOWN;

		case KeyEvent.KEYCODE_DPAD_UP:
			return ClientEnumerations.KEY_UP;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return ClientEnumerations.KEY_LEFT;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return ClientEnumerations.KEY_RIGHT;

		// The menu key becomes the action key and the back key the navigate key.
		case KeyEvent.KEYCODE_MENU:
			return ClientEnumerations.KEY_ACTION;

		case KeyEvent.KEYCODE_BACK:
			return ClientEnumerations.KEY_NAVIGATE;

		// KEY_INVALID is what every unmapped Android key becomes; callers cannot tell those keys
		// apart.
		default:
			return ClientEnumerations.KEY_INVALID;

		}

	}

	/**
	 * Maps message ids 0 to 17 to the app's string resources; any other id matches no case and
	 * returns null.
	 */
	public String getMessage(int messageId) {

		Resources r = mainActivity.getResources();
		String msg = null;

		switch (messageId) {
		case 0:
			msg = r.getString(R.string.MESSAGE_CONNECTING);
			break;
		case 1:
			msg = r.getString(R.string.MESSAGE_CONNECTED);
			break;
		case 2:
			msg = r.getString(R.string.MESSAGE_LOGGING_IN);
			break;
		case 3:
			msg = r.getString(R.string.MESSAGE_LOGGED_IN);
			break;
		case 4:
			msg = r.getString(R.string.MESSAGE_INITIALISING_STORAGE);
			break;
		case 5:
			msg = r.getString(R.string.MESSAGE_INITIALISING_STORAGE_1_3);
			break;
		case 6:
			msg = r.getString(R.string.MESSAGE_INITIALISING_STORAGE_2_3);
			break;
		case 7:
			msg = r.getString(R.string.MESSAGE_INITIALISING_STORAGE_3_3);
			break;
		case 8:
			msg = r.getString(R.string.MESSAGE_STORAGE_INITIALISED);
			break;
		case 9:
			msg = r.getString(R.string.MESSAGE_INITIAL_CONNECTION_FAILED);
			break;
		case 10:
			msg = r.getString(R.string.MESSAGE_BAD_PROTOCOL);
			break;
		case 11:
			msg = r.getString(R.string.MESSAGE_NEW_VERSION);
			break;
		case 12:
			msg = r.getString(R.string.MESSAGE_REQUEST_TIMED_OUT);
			break;
		case 13:
			msg = r.getString(R.string.MESSAGE_COMMUNICATIONS_FAILURE);
			break;
		case 14:
			msg = r.getString(R.string.MESSAGE_GENERAL_ERROR);
			break;

		case 15:
			msg = r.getString(R.string.MESSAGE_BROWSER_OPEN_DELAYED);
			break;
			
		case 16:
			msg = r.getString(R.string.MESSAGE_ROTATION_UNSUPPORTED);
			break;
			
		case 17:
			msg = r.getString(R.string.MESSAGE_CONNECTION_REQUIRED);
			break;	
		}

		return msg;
	}

	public String getVersion() {

		// The returned string feeds the version parsing in setupEnvironment, so it must keep its
		// three dot-separated numbers.
		return AppConstants.VERSION;
	}

	public boolean supportsInactivation() {
		return true;
	}

	/**
	 * Both splash description lines are read from string resources on each call.
	 */
	public String getDescriptionLine1() {
		return mainActivity.getResources().getString(R.string.splashDescription1);
	}

	public String getDescriptionLine2() {
		return mainActivity.getResources().getString(R.string.splashDescription2);
	}

	public void onImpressionPush(int impressionId, String message)
			throws BiNuException {
		// The id is stored before the dialog is posted, since the dialog is built later on the UI
		// thread and only its listener reads the id.
		impressionPushIdAfterPrompt = impressionId;
		final String text = message;
		// The answer, with the kept impression id, goes to the controller from either button.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The id is copied and the field reset to -1 before the controller hears
						// the answer; OK reports true and Cancel reports false.
						int impressionId = impressionPushIdAfterPrompt;
						impressionPushIdAfterPrompt = -1;
						controller.onImpressionPushMessageDismissed(
								which == DialogInterface.BUTTON_POSITIVE, impressionId);
					}
				};
				// The dialog is not cancelable, so the back key cannot close it without one of the
				// two buttons being pressed.
				new AlertDialog.Builder(mainActivity).setMessage(text)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setCancelable(false).show();
			}
		});
	}

	public void showMainCanvas() {

		// Visibility is set only when the view is not already shown; isShown also returns false
		// when an ancestor is hidden.
		if (!mainView.isShown()) {
			mainView.setVisibility(View.VISIBLE);
		}

	}

	public boolean showTextEntry(int impressionId,
			TextEntrySegment textEntrySegment) {

		boolean done = false;

		try {

			// buildInstance turns the segment into a title, soft-key labels and entry items; the
			// loop reads numberOfEntries items, so an array shorter than that throws and ends in
			// the false return.
			TextEntryInfo textEntryInfo = TextEntryInfo
					.buildInstance(textEntrySegment);

			Intent i = new Intent(mainActivity, TextEntryActivity.class);

			i.putExtra("net.belralia.android.imprId", impressionId);
			i.putExtra("net.belralia.android.title", textEntryInfo.title);
			i.putExtra("net.belralia.android.navSoftKeylabel",
					textEntryInfo.navSoftKeylabel);
			i.putExtra("net.belralia.android.actionSoftKeylabel",
					textEntryInfo.actionSoftKeylabel);
			i.putExtra("net.belralia.android.displayErrorMsg",
					textEntryInfo.displayErrorMsg);
			i.putExtra("net.belralia.android.isFullScreen",
					textEntryInfo.isFullScreen);
			i.putExtra("net.belralia.android.numberOfEntries",
					textEntryInfo.numberOfEntries);

			TextEntryItem textEntryItem;
			// Each entry is written under keys suffixed with its index, e.g.
			// "net.belralia.android.label0", so the reader must use the same suffixes and
			// numberOfEntries to read them back.
			for (int ii = 0; ii < textEntryInfo.numberOfEntries; ii++) {
				textEntryItem = textEntryInfo.textEntryItems[ii];
				i.putExtra("net.belralia.android.label" + ii, textEntryItem.label);
				i.putExtra("net.belralia.android.maxLength" + ii,
						textEntryItem.maxLength);
				i.putExtra("net.belralia.android.defaultText" + ii,
						textEntryItem.defaultText);
				i.putExtra("net.belralia.android.isMandatory" + ii,
						textEntryItem.isMandatory);
				i.putExtra("net.belralia.android.isSecure" + ii,
						textEntryItem.isSecure);
			}

			// Returns true once the intent is handed to the activity; any exception while building
			// or launching is caught below.
			mainActivity.showTextEntry(i);
			return true;

		} catch (Exception e) {
		}

		// Reached only after a caught exception, so false means the entry screen was not shown.
		return done;
	}

	public void openPopUp(SegmentBase popUpSegment) {

		// Pop-up opening and closing are delegated to the main view.
		mainView.openPopUp(popUpSegment);
	}

	public void closePopUp() {
		mainView.closePopUp();
	}

	public void onOutOfDateClientDetected(long deviceId) throws BiNuException {

		String url;

		// get address of client webpage
		String clientWebPage = mainActivity.getResources().getString(
				R.string.clientWebPage);

		// A null or blank resource falls back to a built-in page address.
		if (clientWebPage == null || clientWebPage.trim().length() == 0) {
			clientWebPage = "http://binu.mobi/?bid=";
		}

		// The device id is appended as decimal text: id 1234 gives the page address followed by
		// 1234.
		url = clientWebPage + deviceId;

		final String finalUrl = url;

		// Runs on the Timer's own thread, not the UI thread; a failure opening the browser is
		// logged, and the out-of-date client shuts down all the same.
		TimerTask browserTimerTask = new TimerTask() {
			@Override
			public void run() {

				try {
					openBrowser(finalUrl, false);
				} catch (Exception be) {
					logMessage("Failed to open the browser : " + be.getMessage());
				} finally {
					controller.shutDownApplication();
				}
			}
		};

		Timer browserTimer = new Timer();
		// The browser opens about 3000 ms later, well after the exception below has reached the
		// caller.
		browserTimer.schedule(browserTimerTask, 3000);

		// Every call ends by throwing, with ERROR_VERSION_MISMATCH and the new-version message (id
		// 11); the scheduled task still runs afterwards.
		throw new BiNuException(ErrorCodes.ERROR_VERSION_MISMATCH, getMessage(11));

	}

	public void onDataConnectionRefused() {

		try {

			// do nothing except shutdown in 3 seconds

			TimerTask platformShutdownTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						// Any exception from shutting down on the timer's thread is dropped.
						platformShutDown();
					} catch (Exception e) {

					}
				}
			};

			Timer browserTimer = new Timer();
			// The activity is finished about 3 seconds later, and the controller is not told,
			// unlike the out-of-date path.
			browserTimer.schedule(platformShutdownTimerTask, 3000);

		} catch (Exception be) {
			be.printStackTrace();
		}
	}

	public void openBrowser(String url, boolean promptIfDelayed) {

		Uri uri = Uri.parse(url);
		// An ACTION_VIEW intent lets the system pick the app that handles the parsed URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mainActivity.startActivity(intent);

	}

	public void platformShutDown() {
		// Finishing the main activity is the whole platform shutdown step.
		mainActivity.finish();

	}

	public void showErrorMessage(String title, String message) {

		CharSequence text = message;
		int duration = Toast.LENGTH_SHORT;

		// The toast uses the application context and shows only the message, for the short
		// duration.
		Context context = mainActivity.getApplicationContext();

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void tripReset() {
		// Reset notifications pass straight to the main view.
		mainView.tripReset();

	}

	public void resetComplete() {
		mainView.resetComplete();

	}

	public void logMessage(String msg) {
		// Every log message is written at info level under one fixed tag.
		Log.i("biNu",msg);
		
	}

}
