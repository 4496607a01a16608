package net.belralia.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import net.belralia.client.Controller;
import net.belralia.platform.android.holybible.R;

public class biNuMainActivity extends Activity {
	private static final int TEXT_ENTRY_SUB_ACTIVITY = 1;
	private Controller controller;
	private MainView mainView;
	/**
	 * The application is started only after MainView reports its size, because layout depends on
	 * it.
	 */
	private boolean viewSizeKnown;
	/**
	 * Set while the text entry activity is in front, so pausing for it does not pause the
	 * application.
	 */
	private boolean showingTextEntry;
	// the request that opened the text entry screen, which names its impression
	private Intent textEntryIntent;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android stuff
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initialise variables
        viewSizeKnown = false;
        // create a main view control to handle all display requests
        AndroidConfigParameters configParameters = loadConfigParameters();
        mainView = new MainView(this, configParameters);
        // create a new controller for this application and pass in the view created above
        PlatformController platformController = new PlatformController(this, mainView, configParameters);
        controller = new Controller(platformController, mainView);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.addView(mainView, layoutParams);
        setContentView(mainLayout);
    }

    /**
     * This method will be called by the main view, once it has
     * been displayed (to learn of its displayed size). The
     * result is that the application will start initialising.
     */
	public void onMainViewSizeKnown() {
        viewSizeKnown = true;
        // Starts the application once the first measured size is available; later resumes start it
        // again in onResume.
        controller.startApplication();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving for text entry is part of the flow, not a real pause, so the controller keeps
		// running.
		if (!showingTextEntry) {
			controller.pauseApplication();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Before the first size report, startApplication is left to onMainViewSizeKnown.
		if (viewSizeKnown) {
			controller.startApplication();
		}
	}

	// pass the specified intent to a new activity
	public void showTextEntry(Intent textEntryIntent) {
		showingTextEntry = true;
		this.textEntryIntent = textEntryIntent;
		startActivityForResult(textEntryIntent, TEXT_ENTRY_SUB_ACTIVITY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A back key press on the entry screen returns no data; it is a cancel of the impression
		// that the request named.
		if (data == null && resultCode == RESULT_CANCELED) {
			data = textEntryIntent;
		}
		if (data != null) {
			this.showingTextEntry = false;
			switch (requestCode) {
			case TEXT_ENTRY_SUB_ACTIVITY:
				int impressionId = data.getIntExtra(TextEntryActivity.IMPR_ID, -1);
				if (resultCode == RESULT_OK) {
					// With a missing count this becomes -1 and the array allocation throws.
					int cntEntries = data.getIntExtra(TextEntryActivity.ENTRY_COUNT, -1);
					String[] values = new String[cntEntries];
					for (int i=0; i<cntEntries; i++) {
						String val = data.getStringExtra(TextEntryActivity.ENTRY_RESULT+i);
						values[i] = val;
					}
					setResult(RESULT_OK, data);
					controller.submitTextEntry(impressionId, true, values);
				}
				else {
					controller.submitTextEntry(impressionId, false, null);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return mainView.handleKeyDown(keyCode, msg);
	}
	
	private AndroidConfigParameters loadConfigParameters() {
		AndroidConfigParameters parameters = new AndroidConfigParameters();
		Resources resources = getResources();
		parameters.serverAddress = resources.getString(R.string.serverAddress);
		// The port is stored as a string resource and must parse as an integer, or startup throws
		// NumberFormatException.
		parameters.serverPort = Integer.parseInt(resources.getString(R.string.serverPort));
		parameters.homePage = resources.getString(R.string.homePage);
		parameters.startPage = resources.getString(R.string.startPage);
		parameters.splashBackgroundColour = resources.getColor(R.color.splashBackgroundColour);
		parameters.splashTextColour = resources.getColor(R.color.splashTextColour);
		parameters.splashDescription1 = resources.getString(R.string.splashDescription1);
		parameters.splashDescription2 = resources.getString(R.string.splashDescription2);
		return parameters;
	}
}
