/*
 * Builds a data-entry form from a text entry segment, with one slot per raw packet in the segment.
 * buildInstance inflates each packet in turn and turns every text field packet into one of four
 * item kinds, based on its full-screen and hide-value flags. A single full-screen field marks the
 * whole form full screen. addItem fills the slots in order, and packets of other types are skipped
 * without using a slot.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtEntryFldPacket;

// Represents a form used to capture input from the user.

public class TextEntryInfo {
	/**
	 * Starts at -1 so that the first addItem stores into index 0.
	 */
	private int currentLength = -1;
	public String title;
	public String navSoftKeylabel;
	public String actionSoftKeylabel;
	public int numberOfEntries;
	public String displayErrorMsg;
	public TextEntryItem[] textEntryItems;
	public boolean isFullScreen;

	public TextEntryInfo(String title, String actionSoftKeylabel,
			String navSoftKeylabel, int numberOfEntries, String displayErrorMsg) {
		super();
		this.title = title;
		this.navSoftKeylabel = navSoftKeylabel;
		this.actionSoftKeylabel = actionSoftKeylabel;
		this.numberOfEntries = numberOfEntries;
		this.displayErrorMsg = displayErrorMsg;
		// The slot count is fixed here, and addItem rejects items beyond it.
		this.textEntryItems = new TextEntryItem[numberOfEntries];
		isFullScreen = false;
	}

	public static TextEntryInfo buildInstance(TextEntrySegment txtEntrySegment)
			throws Exception {
		// The labels are passed action first and then navigation, matching the constructor's
		// parameter order, so the action key reads "Ok" and the navigation key reads "Back".
		TextEntryInfo textEntryInfo = new TextEntryInfo(txtEntrySegment.iTitle,
				"Ok", "Back", txtEntrySegment.getRawPackets().length,
				txtEntrySegment.iMsg);
		PUPRawPacket[] packets = txtEntrySegment.getRawPackets();

		// A packet that inflates to null or to another type uses no slot, so the trailing slots
		// stay null and numberOfEntries can be larger than the number of real items.
		for (int p = 0; p < packets.length; ++p) {
			try {
				PUPPacket packet = packets[p].inflate();
				if (packet != null && packet instanceof PUPTxtEntryFldPacket) {
					PUPTxtEntryFldPacket fldPkt = (PUPTxtEntryFldPacket) packet;
					if (fldPkt.iIsFullScrn) {
						textEntryInfo.isFullScreen = true;
						if (fldPkt.iIsHideValue) {
							textEntryInfo
									.addItem(TextEntryItem
											.getFullScreenSecureTextBox(
													fldPkt.iName,
													fldPkt.iMaxLen,
													fldPkt.iValue,
													fldPkt.iIsMandatory));
						} else {
							textEntryInfo.addItem(TextEntryItem
									.getFullScreenTextBox(fldPkt.iName,
											fldPkt.iMaxLen, fldPkt.iValue,
											fldPkt.iIsMandatory));
						}
					} else if (fldPkt.iIsHideValue) {
						textEntryInfo.addItem(TextEntryItem
								.getSecureStandardTextBox(fldPkt.iName,
										fldPkt.iMaxLen, fldPkt.iValue,
										fldPkt.iIsMandatory));
					} else {
						textEntryInfo.addItem(TextEntryItem
								.getStandardTextBox(fldPkt.iName,
										fldPkt.iMaxLen, fldPkt.iValue,
										fldPkt.iIsMandatory));
					}
				}
			} catch (Exception e) {
				// The exception is rethrown unchanged, so the first packet that fails to inflate
				// aborts the whole build.
				throw e;
			}

		}

		return textEntryInfo;
	}

	public TextEntryInfo(String title, String actionSoftKeylabel,
			String navSoftKeylabel, int numberOfEntries) {
		this(title, actionSoftKeylabel, navSoftKeylabel, numberOfEntries, null);
	}

	public boolean showErrorMessage() {
		return displayErrorMsg != null;
	}

	public boolean addItem(TextEntryItem textEntryItem) {
		boolean added = false;
		// The index advances even when the form is full. With 2 entries, the third call tries
		// index 2 and returns false, and so does every call after it.
		currentLength++;
		if (currentLength < numberOfEntries) {
			textEntryItems[currentLength] = textEntryItem;
			added = true;
		}
		return added;
	}
}
