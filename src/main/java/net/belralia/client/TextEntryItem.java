/*
 * Describes one input field of a form: its label, maximum length, default text, mandatory flag and
 * two display flags. The four static factories cover each combination of secure and full-screen,
 * and all of them go through the private constructor, which turns a null default text into an
 * empty string.
 */
package net.belralia.client;

// Represents a form item for data capture.

public class TextEntryItem {
	public String label;
	public int maxLength;
	public String defaultText;
	public boolean isMandatory;
	public boolean isSecure;
	public boolean isFullScreen;

	/**
	 * Unlike the factories, this constructor leaves every field at its Java default, so
	 * defaultText is null and label is null.
	 */
	public TextEntryItem() {
	}

	public static TextEntryItem getStandardTextBox(String label, int maxLength,
			String defaultText, boolean isMandatory) {
		TextEntryItem item = new TextEntryItem(label, maxLength, defaultText,
				isMandatory, false, false);
		return item;
	}

	public static TextEntryItem getSecureStandardTextBox(String label,
			int maxLength, String defaultText, boolean isMandatory) {
		TextEntryItem item = new TextEntryItem(label, maxLength, defaultText,
				isMandatory, true, false);
		return item;
	}

	public static TextEntryItem getFullScreenTextBox(String label,
			int maxLength, String defaultText, boolean isMandatory) {
		TextEntryItem item = new TextEntryItem(label, maxLength, defaultText,
				isMandatory, false, true);
		return item;
	}

	public static TextEntryItem getFullScreenSecureTextBox(String label,
			int maxLength, String defaultText, boolean isMandatory) {
		TextEntryItem item = new TextEntryItem(label, maxLength, defaultText,
				isMandatory, true, true);
		return item;
	}

	public boolean hasLabel() {
		// Label can be null, since neither the factories nor the constructor check it.
		return label != null;
	}

	private TextEntryItem(String label, int maxLength, String defaultText,
			boolean isMandatory, boolean isSecure, boolean isFullScreen) {
		super();
		this.label = label;
		this.maxLength = maxLength;
		// Normalising to an empty string means code that reads defaultText from a factory-made
		// item never sees null.
		this.defaultText = defaultText != null ? defaultText : "";
		this.isMandatory = isMandatory;
		this.isSecure = isSecure;
		this.isFullScreen = isFullScreen;
	}
}
