package net.belralia.client;

import com.tinyline.util.GZIPInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.belralia.client.caching.ICacheable;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;
import net.belralia.shared.ErrorCodes;

/**
 * Utilities class which holds various static globally accessible helper methods for parsing etc.
 *
 *
 */
public class Utilities {
    /**
     * Hidden constructor
     */
    private Utilities() {
    }

    /**
     * CR property char CR='\n' (10)
     */
    private static final char CR = '\n';

    /**
     * SPC property char SPC=' ' (32)
     */
    private static final char SPC = '\u0020';

    /**
     * NULL_CHAR property char NULL_CHAR='\u0000' (0)
     */
    private static final char NULL_CHAR = '\u0000';

    /**
     * method splitToVector
     *
     * @param aPrompt - String
     * @param aTextMeasurer - ITextMeasurer
     * @param aMaxWidth - int
     * @return String[]
     */
    public static String[] splitToArray(String aPrompt, ITextMeasurer aTextMeasurer, int aMaxWidth) {
        Vector lineSet = split(aPrompt, aTextMeasurer, aMaxWidth);
        String[] lines;

        int s = lineSet.size();
        lines = new String[s];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineSet.elementAt(i);
        }
        return lines;
    }

    /**
     * method split
     *
     * @param aPrompt - String
     * @param aTextMeasurer - ITextMeasurer
     * @param aMaxWidth - int
     * @return Vector
     */
    private static Vector split(String aPrompt, ITextMeasurer aTextMeasurer, int aMaxWidth) {
        Vector result = new Vector();

        if (aPrompt != null) {
            int pos1 = 0;
            boolean done = false;
            String currentLine = "";
            char[] breakChar = new char[1];

            while (!done) {
                int pos2 = findNextWordBreak(aPrompt, pos1, breakChar);

                String nextWord;

                if (pos2 == -1) {
                    nextWord = aPrompt.substring(pos1);
                    done = true;
                } else {
                    nextWord = aPrompt.substring(pos1, pos2);
                }

                int lineWidth = aTextMeasurer.getTextWidth(currentLine) + aTextMeasurer.getTextWidth(nextWord) + 1;

                if (lineWidth < aMaxWidth) {
                    currentLine += (currentLine.length() != 0) ? SPC : "";
                    currentLine += nextWord;
                } else {
                    result.addElement(currentLine);
                    currentLine = nextWord;
                }

                // check for a carriage return beased on break char...

                if (breakChar[0] == CR) {
                    // force a CR
                    result.addElement(currentLine);
                    currentLine = "";
                }

                if (done) {
                    // final line
                    result.addElement(currentLine);
                }

                pos1 = pos2 + 1;
            }
        }

        return result;
    }

    /**
     * method findNextWordBreak
     *
     * @param aString - String
     * @param aStartPos - int
     * @param aBreakChar - char[]
     * @return int
     */
    private static int findNextWordBreak(String aString, int aStartPos, char[] aBreakChar) {
        int spcPos;
        int crPos;
        int pos = -1;

        // look for either spc or cr
        spcPos = aString.indexOf(SPC, aStartPos);
        crPos = aString.indexOf(CR, aStartPos);

        if (spcPos != -1) {
            pos = spcPos;
            aBreakChar[0] = SPC;

            if ((crPos != -1) && (crPos < spcPos)) {
                pos = crPos;
                aBreakChar[0] = CR;
            }
        } else if (crPos != -1) {
            pos = crPos;
            aBreakChar[0] = CR;
        } else {
            aBreakChar[0] = NULL_CHAR;
        }

        return pos;
    }

    /**
     * parseAudioEncodings
     * from an App parameters string where encodings are listed like so :
     *      encoding=audio/midi encoding=audio/x-tone-seq 
     * (each entry must be followed by a space)
     * so this method parses the parameters in a loop and returns a string of supported encodings
     * e.g. "audio/midi audio/x-tone-seq "
     *
     * @param aAppParameterAudioEncodings - String
     * @return String
     */
    public static String parseAudioEncodings(String aAppParameterAudioEncodings) {
        String encodings = aAppParameterAudioEncodings;

        if (encodings != null) {
            StringBuffer buff = new StringBuffer();
            boolean done = false;

            int pos1;
            int pos2 = 0;
            String enc;

            while (!done) {
                pos1 = encodings.indexOf("=", pos2);

                if (pos1 == -1) {
                    break;
                }

                // look for a space, indicating the end of the encoding string...
                pos2 = encodings.indexOf(" ", pos1 + 1);

                if (pos2 == -1) {
                    break;
                }

                enc = encodings.substring(pos1 + 1, pos2);
                buff.append(enc).append(" ");
            }

            encodings = buff.toString();
            System.out.println("Encodings = " + encodings);
        } else {
            encodings = "audio/x-tone-seq audio/midi";
        }

        return encodings;
    }

    /**
     * method encode
     *
     * percent-escapes the trimmed source string; non-ASCII characters are escaped as UTF-8 bytes.
     *
     * @param aSource - String
     * @return String
     * @throws BiNuException
     */
    public static String encode(String aSource) throws BiNuException {
        StringBuffer buff = new StringBuffer();
        char c;

        if (aSource != null) {
            try {
                // Table used to map hex digits from 0 to F.
                char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

                String trimmed = aSource.trim();
                int strLen = trimmed.length();

                for (int i = 0; i < strLen; i++) {
                    c = trimmed.charAt(i);

                    if ((c >= 0x01) && (c <= 0x7F)) {
                        // Standard ASCII characters require special handling
                        // for the following characters (escaped if found):
                        //
                        // 1. Comma (,)
                        // 2. Percent (%)
                        // 3. CR
                        // 4. LF
                        switch (c) {
                        case '%':
                            buff.append("%25");

                            break;

                        case ',':
                            buff.append("%2C");

                            break;

                        case '\r':
                            buff.append("%0D");

                            break;

                        case '\n':
                            buff.append("%0A");

                            break;

                        default:
                            buff.append(c);

                            break;
                        }
                    } else {
                        // Store extended characters as percent-escaped UTF-8 bytes; a surrogate
                        // pair is one character, so both halves are encoded together.
                        int cntChars = (Character.isHighSurrogate(c) && i + 1 < strLen) ? 2 : 1;
                        byte[] charBytes = trimmed.substring(i, i + cntChars).getBytes("UTF-8");
                        i += cntChars - 1;

                        for (int j = 0; j < charBytes.length; j++) {
                            buff.append('%');

                            int upperNibble = (charBytes[j] >> 4) & 0x0F;
                            buff.append(hexDigit[upperNibble]);

                            int lowerNibble = (charBytes[j] & 0x0F);
                            buff.append(hexDigit[lowerNibble]);
                        }
                    }
                }
            } catch (Exception ex) {
                throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
            }
        }

        return buff.toString();
    }

    /**
     * createSegment
     *
     * returns an instance of a component, e.g. Text Entry, Display etc. based on the sub type
     * which is passed in.
     *
     * @param aPUP
     * @return SegmentBase
     * @throws BiNuException
     */
    public static SegmentBase createSegment(PUPRawPacket aPUP) throws BiNuException {
        SegmentBase segment = null;

        switch (aPUP.iSubType) {
        case ClientEnumerations.COMPONENT_DISPLAY_SEG:
            segment = new DisplaySegment(aPUP);

            break;

        case ClientEnumerations.COMPONENT_REPLACEMENT:
            segment = new ReplaceableSegment(aPUP);

            break;

        case ClientEnumerations.COMPONENT_EXTERNAL:
            segment = new ExternalAppSegment(aPUP);

            break;

        case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
            segment = new SelectableSegment(aPUP);

            break;

        case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
            segment = new TextEntrySegment(aPUP);

            break;

        case ClientEnumerations.COMPONENT_SCROLL_AREA:
            segment = new ScrollArea(aPUP);

            break;

        case ClientEnumerations.COMPONENT_SCROLL_BAR:
            segment = new ScrollBar(aPUP);

            break;
        }

        if (segment == null) {
            throw new BiNuException(ErrorCodes.ERROR_INVALID_SEGMENT_SUB_TYPE);
        }

        return segment;
    }

    /*
     * method checkForOOM
     *
     * Perform out of memory check.  If the free memory level is below AppParameters.OOM_THRESHOLD,
     * we execute a dummy memory heap allocation twice the size of the threshold.  If an OOM error is
     * thrown during this allocation, the method assumes that heap expansion has not occurred and
     * throws the OOM error to the calling method.
     */
    public static void checkForOOM() throws OutOfMemoryError {
        // check that the app is active (APPLICATION_STARTED)
        if (Controller.getAppState() == ClientStates.APPLICATION_STARTED) {
            int opState = Controller.getOpState();

            // limit checks to load imp (0) / display imp (1) app operational state.
            if ((opState == 0)
                    || (opState == 1)) {
                int OOMThreshold = AppParameters.OOM_THRESHOLD;

                long freeMemory = Statistics.sampleMemory();

                if (freeMemory <= OOMThreshold) {
                    // assume OOM is going to occur unless we can expand in time
                    logMessage("available memory " + freeMemory + " has fallen below OOM threshold (" + OOMThreshold
                        + ")");

                    boolean throwOOM = true;

                    // try to allocate double the OOM threshold to see if we can avoid the OOM error.
                    try {
                        // initialise an array of bytes to double the threshold size
                        int bufferSize = OOMThreshold * 2;
                        byte[] buff = new byte[bufferSize];

                        // JDK will opt to either stretch the heap or throw an OOM error if this fails.
                        throwOOM = false;
                        logMessage("OOM test heap resize succeeded (allocated " + buff.length
                            + " bytes) - suppressing OOM error");
                    } catch (OutOfMemoryError oom) {
                        // we have an OOM error...
                    }

                    if (throwOOM) {
                        throw new OutOfMemoryError();
                    }
                }
            }
        }
    }

    /*
     * method stringFromUTF8
     *
     * convert a byte array to a String, decoding UTF-8
     *
     * @param aUTF8Bytes byte[]
     * @return String - the decoded string, or null if the conversion failed
     */
    public static String stringFromUTF8(byte[] aUTF8Bytes) {
        String result = null;

        try {
            result = new String(aUTF8Bytes, "UTF-8");
        } catch (OutOfMemoryError oom2) {
            logMessage("stringFromUTF8 conversion failed : out of memory");
        } catch (Exception ex) {
            logMessage("stringFromUTF8 conversion failed : " + ex.getMessage());
        }

        return result;
    }

    /**
     * unzip
     *
     * unzips a byte array.
     *
     * @param aZippedData - ZIPped data
     * @return unzipped data
     * @throws BiNuException
     * @throws OutOfMemoryError
     */
    public static byte[] unzip(byte[] aZippedData) throws BiNuException, OutOfMemoryError {
        logMessage("unzip : zipped length = " + aZippedData.length);

        byte[] data = null;
        byte[] buf = new byte[512];

        GZIPInputStream gis = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(aZippedData);
            gis = new GZIPInputStream(bais);

            int read = 0;
            int totalRead = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while (true) {
                read = gis.read(buf);

                if (read == -1) {
                    break;
                } else {
                    baos.write(buf, 0, read);
                    totalRead += read;
                    logMessage("unzip : total read = " + totalRead);
                }
            }

            data = baos.toByteArray();
            logMessage("upzipped : zipped = " + aZippedData.length + " inflated = " + data.length);
            baos.close();
        } catch (NoClassDefFoundError ncdfe) {
            logMessage("Failed to unzip : GZIP not found");
        } catch (IOException ex) {
            logMessage("Exception unzipping : " + ex.getMessage());
            throw new BiNuException(ErrorCodes.ERROR_UNZIP_FAILED);
        } finally {
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException ioe) {
                }
            }
        }

        return data;
    }

    /**
     * method readSegmentList
     *
     * reads a segment list from the buffer into a local integer array:
     * context, id, page, x and y for each segment
     *
     * @param aSegCount - int
     * @param aBuf - ByteBuf
     * @return int[]
     * @throws BiNuException
     */
    public static int[] readSegmentList(int aSegCount, ByteBuf aBuf) throws BiNuException {
        int[] segmentList = new int[aSegCount * 5];

        for (int i = 0; i < segmentList.length; i += 5) {
            segmentList[i] = aBuf.readBits(2);
            segmentList[i + 1] = aBuf.readBits(12);
            segmentList[i + 2] = aBuf.readBits(1);
            segmentList[i + 3] = aBuf.readBits(PUPPacket.COORD_SIZE);
            segmentList[i + 4] = aBuf.readBits(PUPPacket.COORD_SIZE);
        }

        return segmentList;
    }

    /**
     * method makeColor
     *
     * composite returned color from redIndex, blueIndex and greenIndex
     *
     * @param aRedIndex - int
     * @param aGreenIndex - int
     * @param aBlueIndex - int
     * @return RGB colour int
     */
    public static int makeColor(int aRedIndex, int aGreenIndex, int aBlueIndex) {
        return ((cColorMap[aRedIndex] << 16) | (cColorMap[aGreenIndex] << 8) | cColorMap[aBlueIndex]);
    }

    /**
     * maps a 3-bit colour index to an 8-bit channel value
     */
    public static final int[] cColorMap = new int[] { 0x00, 0x24, 0x49, 0x6d, 0x92, 0xb6, 0xdb, 0xff };

    /**
     * maps a 2-bit alpha index to the alpha byte of an ARGB colour
     */
    public static final int[] cAlphaMap = new int[] { 0x00000000, 0x56000000, 0xAC000000, 0xFF000000 };

    /**
     * method resetArray
     *
     * resets an array by setting all elements to null
     *
     * @param aArray - Object[]
     */
    public static void resetArray(Object[] aArray) {
        for (int i = 0; i < aArray.length; i++) {
            aArray[i] = null;
        }
    }

    /**
     * method findSegmentIndex
     *
     * returns the index of the segment identified by the id parameter in the segment list
     *
     * @param aId - int
     * @param aSegmentList - int[]
     * @return int
     */
    public static int findSegmentIndex(int aId, int[] aSegmentList) {
        int result = -1;

        for (int i = 0; i < aSegmentList.length; i += 5) {
            // look for match of segment id in list with the id passed in as arg.
            if (aSegmentList[i + 1] == aId) {
                result = i + 1;

                break;
            }
        }

        return result;
    }

    /**
     * method findSegmentContextType
     *
     * returns a segment context type from a segment list by looking for the index of segmentId in
     * list.
     *
     * @param aId - int
     * @param aSegmentList - int[]
     * @return int
     */
    public static int findSegmentContextType(int aId, int[] aSegmentList) {
        int result = -1;

        for (int i = 0; i < aSegmentList.length; i += 5) {
            // look for match of segment id in list with the id passed in as arg.
            if (aSegmentList[i + 1] == aId) {
                result = aSegmentList[i];

                break;
            }
        }

        return result;
    }

    /**
     * componentTypeToString
     *
     * returns the string desc of the passed in component type
     *
     * @param aType - the component type
     * @return - the string desc
     *
     */
    public static String componentTypeToString(int aType) {
        String s = null;

        switch (aType) {
        case ClientEnumerations.COMPONENT_DISPLAY_SEG:
            s = "Display segment";

            break;

        case ClientEnumerations.COMPONENT_EXTERNAL:
            s = "External app segment";

            break;

        case ClientEnumerations.COMPONENT_IMPRESSION:
            s = "Impression";

            break;

        case ClientEnumerations.COMPONENT_REPLACEMENT:
            s = "Replacement segment";

            break;

        case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
            s = "Selectable segment";

            break;

        case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
            s = "Text entry segment";

            break;

        case ClientEnumerations.COMPONENT_SCROLL_AREA:
            s = "Scroll area";

            break;

        case ClientEnumerations.COMPONENT_SCROLL_BAR:
            s = "Scrollbar";

            break;
        }

        return s;
    }

    /**
     * segmentSubTypeToString
     *
     * returns the string desc of the passed in segment sub type
     *
     * @param aSubType - the segment sub type
     * @return - the string desc
     *
     */
    public static String segmentSubTypeToString(int aSubType) {
        String s = null;

        switch (aSubType) {
        case ClientEnumerations.SEGMENT_APPLICATION_DEFFERRED:
            s = "Application deferred";

            break;

        case ClientEnumerations.SEGMENT_DISPLAY:
            s = "Display";

            break;

        case ClientEnumerations.SEGMENT_DISPLAY_POPUP:
            s = "Display popup";

            break;

        case ClientEnumerations.SEGMENT_REPLACEABLE:
            s = "Replaceable";

            break;
        }

        return s;
    }

    /**
     * impressionSubTypeToString
     *
     * returns the string desc of the passed in impression sub type
     *
     * @param aSubType - the impression sub type
     * @return - the string desc
     *
     */
    public static String impressionSubTypeToString(int aSubType) {
        String s = null;

        switch (aSubType) {
        case ClientEnumerations.IMPRESSION_TYPE_STANDARD:
            s = "Impression standard";

            break;

        case ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY:
            s = "Impression text entry";

            break;
        }

        return s;
    }

    /**
     * componentCacheTypeToString
     *
     * returns the string desc of the passed in cache type
     *
     * @param aType - the component cache type
     * @return - the string desc
     *
     */
    public static String componentCacheTypeToString(int aType) {
        String s = null;

        switch (aType) {
        case ICacheable.CACHE_GROUP_PAYLOAD:
            s = "Payload";

            break;

        case ICacheable.CACHE_GROUP_SEGMENT:
            s = "Segment";

            break;

        case ICacheable.CACHE_GROUP_DICTIONARY:
            s = "Dictionary";

            break;

        case ICacheable.CACHE_GROUP_IMPRESSION:
            s = "Impression";

            break;

        case ICacheable.CACHE_GROUP_GLYPH:
            s = "Glyph";

            break;
        }

        return s;
    }

    /**
     * method buildSegmentData
     *
     * returns the segment meta data - the type of segment and location etc. as a string for console logging purposes
     *
     * @param aSeg - SegmentBase
     * @param aSubType - int
     * @param aIsRelative - boolean
     * @param aMetaDataX - int
     * @param aMetaDataY - int
     * @param aDecodedX int
     * @param aDecodedY int
     * @return String
     *
     */
    public static String buildSegmentData(SegmentBase aSeg, int aSubType, boolean aIsRelative, int aMetaDataX,
            int aMetaDataY, int aDecodedX, int aDecodedY) {
        StringBuffer buff = new StringBuffer(componentTypeToString(aSeg.iType));
        buff.append(" segment id : ").append(aSeg.iId);
        buff.append(" subType : ").append(segmentSubTypeToString(aSubType));
        buff.append(" metaData coords ").append(aMetaDataX).append(",").append(aMetaDataY);

        if (aIsRelative) {
            buff.append(" (rel) ");
        } else {
            buff.append(" (abs) ");
        }

        buff.append("-> (").append(aDecodedX).append(",").append(aDecodedY).append(")");

        return buff.toString();
    }

    /**
     * method printArray
     *
     * prints all elements of an int array to stdout.
     *
     * @param aArray - int[]
     */
    public static void printArray(int[] aArray) {
        System.out.print("[");

        for (int i = 0; i < aArray.length; i++) {
            System.out.print(aArray[i]);

            if (i != (aArray.length - 1)) {
                System.out.print(",");
            }
        }

        System.out.println("]");
    }

    /**
     * method printByteArray
     *
     * prints all elements of a byte array in hex to stdout.
     *
     * @param aArray - byte[]
     */
    public static void printByteArray(byte[] aArray) {
        System.out.print("[");

        for (int i = 0; i < aArray.length; i++) {
            System.out.print(Integer.toHexString(aArray[i]));

            if (i != (aArray.length - 1)) {
                System.out.print(", ");
            }
        }

        System.out.println("]");
    }

    /**
     * method printSegIdsInArray
     *
     * prints all segment ids in a segmentList array to stdout.
     *
     * @param aSegList - int[]
     */
    public static void printSegIdsInArray(int[] aSegList) {
        System.out.print("[");

        for (int i = 0; i < aSegList.length; i += 5) {
            System.out.print(aSegList[i + 1]);

            if (i != (aSegList.length - 5)) {
                System.out.print(",");
            }
        }

        System.out.println("]");
    }

    /**
     * method mapKeyToIndex
     *
     * maps action key to an index.  Returns -2 if there is no focusable segment that is valid for the key.
     *
     * @param aKey - int
     * @param aMask - int
     * @return int
     */
    public static int mapKeyToIndex(int aKey, int aMask) {
        int index;

        if (((0x00800000 >> aKey) & aMask) == 0) {
            index = -2;
        } else {
            int i;
            index = 0;

            for (i = 0; i < aKey; i++) {
                if (((0x00800000 >> i) & aMask) != 0) {
                    index++;
                }
            }
        }

        return index;
    }

    /**
     * method bitsInNavigationMap
     *
     * return number of bits in navigation map.
     *
     * @param aMap - int
     * @return int
     */
    public static int bitsInNavigationMap(int aMap) {
        int i;

        int tmp;
        int num = 0;

        // count the set bits among the low 24 bits of the map
        int bit = 0x1;

        for (i = 0; i < 24; i++, bit <<= 1) {
            tmp = aMap & bit;

            if (tmp != 0) {
                num++;
            }
        }

        return num;
    }

    /**
     * Application (PUP connection) Operational State Strings to aid Debugging
     */
    public static String opState2String(int aOpState) {
        String aOpStateText = null;

        switch (aOpState) {
        case Controller.OP_STATE_DISPLAYING_ERROR:
            aOpStateText = "DISPLAYING ERROR";

            break;

        case Controller.OP_STATE_LOADING_IMPRESSION:
            aOpStateText = "LOADING IMPRESSION";

            break;

        case Controller.OP_STATE_DISPLAYING_IMPRESSION:
            aOpStateText = "DISPLAYING IMPRESSION";

            break;

        case Controller.OP_STATE_RESETTING:
            aOpStateText = "RESETTING";

            break;

        case Controller.OP_STATE_SHUTTING_DOWN:
            aOpStateText = "SHUTTING DOWN";

            break;
        }

        return aOpStateText;
    }

    /**
     * key2String
     * Convert BiNu Nav Keys to Strings for diagnostic purposes
     *
     */
    public static String key2String(int aKey) {
        String aKeyText = null;

        switch (aKey) {
        case ClientEnumerations.KEY_STAR:
            aKeyText = "*";

            break;

        case ClientEnumerations.KEY_POUND:
            aKeyText = "#";

            break;

        case ClientEnumerations.KEY_ACTION:
            aKeyText = "ACTION";

            break;

        case ClientEnumerations.KEY_SELECT:
            aKeyText = "SELECT";

            break;

        case ClientEnumerations.KEY_NAVIGATE:
            aKeyText = "NAVIGATE";

            break;

        case ClientEnumerations.KEY_UP:
            aKeyText = "UP";

            break;

        case ClientEnumerations.KEY_DOWN:
            aKeyText = "DOWN";

            break;

        case ClientEnumerations.KEY_LEFT:
            aKeyText = "LEFT";

            break;

        case ClientEnumerations.KEY_RIGHT:
            aKeyText = "RIGHT";

            break;

        case ClientEnumerations.KEY_INVALID:
            aKeyText = "INVALID";

            break;

        default:
            aKeyText = "" + aKey;

            break;
        }

        return aKeyText;
    }

    /**
     * @param aMessageToDebug - String
     */
    private static void logMessage(String aMessageToDebug) {
        Controller.logMessage("Utilities", aMessageToDebug);
    }

    public static String dumpMemory() {
        long free = Runtime.getRuntime().freeMemory();
        long tot = Runtime.getRuntime().totalMemory();
        StringBuffer buff = new StringBuffer();
        buff.append("Memory Dump : Free ");
        buff.append(free);
        buff.append(" Tot ");
        buff.append(tot);

        return buff.toString();
    }

    public static String stdDumpMemory() {
        long free = Runtime.getRuntime().freeMemory();
        long tot = Runtime.getRuntime().totalMemory();
        StringBuffer buff = new StringBuffer();
        buff.append(free);
        buff.append("/");
        buff.append(tot);

        return buff.toString();
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }
}
