package net.belralia.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.belralia.client.TextEntryItem;

/**
 * Activity for capturing text entry.
 */
public class TextEntryActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Child view ids double as click dispatch keys in onClick and as anchors for RelativeLayout
	 * rules, so each id must stay distinct among the ids this activity assigns.
	 */
	private static final int ACTION_SK_ID = 3;
	private static final int ITEM_LABEL_ID = 4;

	private static final int TITLE_ID = 1;

	private static final int NAV_SK_ID = 2;

	/**
	 * Identifier of the impression that requested this text entry.
	 */
	public static final String IMPR_ID = "net.belralia.android.imprId";
	
	/**
	 * Title to be displayed at the top of the display.
	 */
	public static final String TITLE = "net.belralia.android.title";
	
	/**
	 * Label for the navigation softkey (i.e. back). The action associated
	 * with this softkey is to cancel the text entry.
	 */
	public static final String NAV_SOFTKEY = "net.belralia.android.navSoftKeylabel";
	
	/**
	 * Label for the action softkey. The action associated with this
	 * softkey is to validate and return the entered values to the caller.
	 */
	public static final String ACTION_SOFTKEY = "net.belralia.android.actionSoftKeylabel";

	/**
	 * Indicates whether the text entry panel must be displayed full screen.
	 * The value is read but currently not used.
	 */
	public static final String FULLSCREEN = "net.belralia.android.isFullScreen";
	
	/**
	 * Message that should be displayed to the user when the activity starts.
	 */
	public static final String ERROR_MESSAGE = "net.belralia.android.displayErrorMsg";
	
	/**
	 * The number of text entry items that will be returned from
	 * this activity.
	 */
	public static final String ENTRY_COUNT = "net.belralia.android.numberOfEntries";
	
	/**
	 * The label for the text entry item.
	 */
	public static final String ENTRY_LABEL = "net.belralia.android.label";

	/**
	 * The maximum length of the text entry item.
	 */
	public static final String ENTRY_MAXLENGTH = "net.belralia.android.maxLength";
	
	/**
	 * The DEFAULT text to be inserted when prompting the user for information.
	 */
	public static final String ENTRY_TEXT = "net.belralia.android.defaultText";

	/**
	 * This indicates whether the incoming information will be displayed as a
	 * password or not. Use this as a hint to the application to decide
	 * whether to display the password or plain text.
	 */
	public static final String ENTRY_ISSECURE = "net.belralia.android.isSecure";
	
	/**
	 * This field indicates whether a value for this text entry must be specified
	 * before it can be submitted.
	 */
	public static final String ENTRY_ISMANDATORY = "net.belralia.android.isMandatory";
	
	/**
	 * This is an indicated of the result being returned to the calling activity.
	 * The actual value is the value of this key, followed by a numeric suffix
	 * starting at 0 for each returned value.
	 */
	public static final String ENTRY_RESULT = "net.belralia.android.textentry";
	/**
	 * Echoed back in every result so the caller can route the entered values to the impression
	 * that asked for them; 0 when the extra is missing.
	 */
	private int impressionId;
	private String displayErrorMsg;
	private TextEntryItem[] textEntries;
	/**
	 * Parallel to textEntries: index i of both arrays describes the same field, and result keys
	 * use the same index as suffix.
	 */
	private EditText[] textItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced before the view is built, matching the main activity, which also
		// locks portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// removes title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getApplicationContext();
		
		LinearLayout screenLayout = new LinearLayout(this);
		screenLayout.setOrientation(LinearLayout.VERTICAL);
		// get extras
		Intent textIntent = getIntent();
		this.impressionId = textIntent.getIntExtra(IMPR_ID, 0);
		String title = textIntent.getStringExtra(TITLE);
		String navSoftKeylabel = textIntent.getStringExtra(NAV_SOFTKEY);
		String actionSoftKeylabel = textIntent.getStringExtra(ACTION_SOFTKEY);
		displayErrorMsg = textIntent.getStringExtra(ERROR_MESSAGE);
		// The return value is discarded, so the full screen flag has no effect on layout.
		textIntent.getBooleanExtra(FULLSCREEN, false);
		// Defaults to a single entry when the caller omits the count; a negative count makes the
		// array allocation throw.
		int numberOfEntries = textIntent.getIntExtra(ENTRY_COUNT, 1);
		textItems = new EditText[numberOfEntries];
		textEntries = new TextEntryItem[numberOfEntries];

		addTitle(title, context, screenLayout);
		// Per-entry extras are keyed by the base key plus the index, e.g. the label of the third
		// entry is read from ENTRY_LABEL + "2".
		for (int i=0; i<numberOfEntries; i++) {
			TextEntryItem tei = new TextEntryItem();
			tei.label = textIntent.getStringExtra(ENTRY_LABEL+i);
			// maxLength defaults to 20 but is only stored here; it is not applied to the EditText.
			tei.maxLength = textIntent.getIntExtra(ENTRY_MAXLENGTH+i, 20);
			tei.defaultText = textIntent.getStringExtra(ENTRY_TEXT+i);
			tei.isMandatory = textIntent.getBooleanExtra(ENTRY_ISMANDATORY+i, false);
			tei.isSecure = textIntent.getBooleanExtra(ENTRY_ISSECURE+i, false);
			textEntries[i] = tei;
			
			TextView itemLabel = new TextView(context);
			// Every label shares the same id; nothing looks labels up by id, so the duplicate is
			// harmless only while that stays true.
			itemLabel.setId(ITEM_LABEL_ID);
			itemLabel.setText(tei.label);
			LinearLayout.LayoutParams itemLabelLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			screenLayout.addView(itemLabel, itemLabelLayout);

			EditText editText = new EditText(context);
			editText.setText(tei.defaultText);
			editText.setGravity(Gravity.TOP|Gravity.LEFT);
			// isSecure is stored but no password input type is set on the field.
			editText.setSingleLine(true);
			this.textItems[i] = editText;
			LinearLayout.LayoutParams mainTextLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			screenLayout.addView(editText, mainTextLayout);
		}
	
		// Both buttons send clicks to this activity, which tells them apart by the ids passed
		// here.
		Button actionSK = createButton(ACTION_SK_ID, actionSoftKeylabel, context);
		Button navSK = createButton(NAV_SK_ID, navSoftKeylabel, context);
		RelativeLayout cba = new RelativeLayout(this);
		RelativeLayout.LayoutParams actionSKLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		actionSKLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		actionSKLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cba.addView(actionSK, actionSKLayout);
		
		RelativeLayout.LayoutParams navSKLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The back key sits immediately left of the action key, so the action key must already
		// carry ACTION_SK_ID for this rule to resolve.
		navSKLayout.addRule(RelativeLayout.LEFT_OF, ACTION_SK_ID);
		navSKLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cba.addView(navSK, navSKLayout);

		
		LinearLayout.LayoutParams cbaLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		screenLayout.addView(cba, cbaLayout);		
		setContentView(screenLayout);
	}

	private void addTitle(String title, Context context, LinearLayout layout) {
		TextView titleLabel = new TextView(context);
		titleLabel.setId(TITLE_ID);
		titleLabel.setText(title);
		titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(titleLabel, titleLayout);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so an initial error message is shown again each time the activity
		// returns to the foreground.
		onDisplay();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra(IMPR_ID, this.impressionId);
		switch (v.getId()) {
		// Cancelling still returns the impression id so the caller can report which request was
		// abandoned.
		case NAV_SK_ID:
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case ACTION_SK_ID:
			String[] values = new String[textEntries.length];
			// The trimmed values filled in by validation are not used; results are taken untrimmed
			// from the fields.
			if (validateEntries(values)) {
				intent.putExtra(ENTRY_COUNT, textEntries.length);
				for (int i=0; i<textEntries.length; i++) {
					intent.putExtra(ENTRY_RESULT+i, textItems[i].getText().toString());
				}
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
		}
	}

	/**
	 * Returns false and shows a toast naming the first mandatory field that is empty or whitespace
	 * only; later fields are not checked.
	 */
	private boolean validateEntries(String[] values) {
		try {
			for (int i=0; i<textEntries.length; i++) {
				TextEntryItem textEntry = textEntries[i];
				String value = textItems[i].getText().toString();
				if (textEntry.isMandatory && (value == null || value.trim().length() == 0)) {
					throw new Exception (textEntry.label+" is required");
				}
				if (value != null) {
					values[i] = value.trim();
				}
			}
			return true;
		} catch (Exception e) {
			// The toast shows only the message; the title argument is ignored by showErrorMessage.
			showErrorMessage((String)this.getTitle(), e.getMessage());
		}
		return false;
	}

	private Button createButton(int id, String label, Context context) {
		Button button = new Button(context);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(this);
		return button;
	}

	public void onDisplay() {
		if (this.displayErrorMsg != null) {
			showErrorMessage((String)this.getTitle(), this.displayErrorMsg);
		}
	}

	public void onDismiss() {
	}
	
	private void showErrorMessage(String title, String message) {
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does not call super, so the framework does not save view state; typed text is not restored
	 * if the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
