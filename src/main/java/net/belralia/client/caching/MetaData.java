/*
 * Holds per-device client state across sessions and serialises it to and from a
 * ByteArrayReadWriter as three separate records: the main record, the app parameters and the
 * session statistics. The event methods update the live-session values, which become last-session
 * values only when onApplicationShutdown copies them, so that call must come before writeMain for
 * the session to be saved. readMain restores the persisted fields, including the last-session
 * values that the next session reports. The records carry no field tags, so each read method must
 * consume fields in exactly the order and types its write counterpart produces.
 */
package net.belralia.client.caching;

import java.lang.reflect.Array;

import net.belralia.client.AppParameters;
import net.belralia.client.ByteArrayReadWriter;

public class MetaData {

    private static final int INITIAL_STORE_MAGIC_NUMBER = 28031972;
    /**
     * Written first in the main record by writeMain; readMain reads it and discards it without
     * comparing it to anything.
     */
    public static final int STORE_MAGIC_NUMBER = 28031977;

    /**
     * Set by onFirstRenderAchieved and cleared by onLogin. It is volatile because toString reads
     * it without the lock, and it is never written to the store itself, only through its copy in
     * lastSessionFirstRenderAchieved.
     */
    private volatile boolean currentSessionFirstRenderAchieved;
    /**
     * Running total adjusted by updatePersistedGlyphCount, zeroed when stores are deleted, and
     * seeded from the last-session value by readMain.
     */
    private int currentSessionPersistedGlyphCount;

    private String version;
    /**
     * Latitude and longitude are kept as the raw IEEE 754 bits of the double so that writeLong can
     * persist them. The getters return those bits, which Double.longBitsToDouble turns back into
     * degrees; for example 1.0 is held as 0x3FF0000000000000.
     */
    private long lastKnownLatitude;
    private long lastKnownLongitude;
    private boolean lastSessionFirstRenderAchieved;
    private int lastSessionPersistedGlyphCount;
    /**
     * deviceIdFromConfigFile comes from the constructor and is never persisted. deviceId starts at
     * 0 and is set only by onLogin or readMain.
     */
    private long deviceIdFromConfigFile, deviceId;
    /**
     * Defaults to the construction time in milliseconds and is replaced by the stored value when
     * readMain runs.
     */
    private long loadBalanceId;
    private int lastState;
    /**
     * Starts false on each construction and is not persisted; it is volatile because
     * haveSentLastStats reads it without the lock.
     */
    private volatile boolean lastStatsSent;

    public MetaData(String version, long deviceId) {
        this.version = version;
        this.deviceIdFromConfigFile = deviceId;
        this.deviceId = 0;
        this.loadBalanceId = System.currentTimeMillis();
        lastState = 0;
        lastStatsSent = false;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getLoadBalanceId() {
        return loadBalanceId;
    }

    public long getConfigFileDeviceId() {
        return deviceIdFromConfigFile;
    }

    public int getLastAppState() {
        return lastState;
    }

    public boolean haveSentLastStats() {
        return lastStatsSent;
    }

    public void onStatisticsSent() {
        lastStatsSent = true;
    }

    public long getLastKnownLatitude() {
        return lastKnownLatitude;
    }

    public long getLastKnownLongitude() {
        return lastKnownLongitude;
    }

    public boolean lastSessionFirstRenderAchieved() {
        return lastSessionFirstRenderAchieved;
    }

    public int getLastSessionPersistedGlyphCount() {
        return lastSessionPersistedGlyphCount;
    }

    /**
     * Records the id given at login and starts a session whose first render has not happened yet.
     */
    public synchronized void onLogin(long deviceId) {
        this.deviceId = deviceId;

        currentSessionFirstRenderAchieved = false;
    }

    public synchronized void onFirstRenderAchieved() {
        currentSessionFirstRenderAchieved = true;
    }

    /**
     * Copies the live-session values into the fields that writeMain persists. Without this call,
     * writeMain saves the values readMain loaded instead.
     */
    public synchronized void onApplicationShutdown() {
        lastSessionFirstRenderAchieved = currentSessionFirstRenderAchieved;
        lastSessionPersistedGlyphCount = currentSessionPersistedGlyphCount;
    }

    public synchronized void onAppStateChanged(int newAppState) {
        lastState = newAppState;
    }

    public synchronized void onAllStoresDeleted() {
        currentSessionPersistedGlyphCount = 0;
    }

    public synchronized void onMainStoreDeleted() {
        currentSessionPersistedGlyphCount = 0;
    }

    /**
     * delta may be negative, and the count is not clamped.
     */
    public synchronized void updatePersistedGlyphCount(int delta) {
        currentSessionPersistedGlyphCount += delta;
    }

    public synchronized void onLocationRetrieved(double latitude, double longitude) {
        lastKnownLatitude = Double.doubleToLongBits(latitude);
        lastKnownLongitude = Double.doubleToLongBits(longitude);
    }

    /**
     * Reads in the same order writeMain writes: magic number, version, deviceId, loadBalanceId,
     * lastState, glyph count, first-render flag, latitude bits, longitude bits. It returns true
     * whenever no read throws.
     */
    public synchronized boolean readMain(ByteArrayReadWriter store) throws Exception {

        store.reset();

        store.readInt(); //skip the store magic number

        version = store.readUTF();

        deviceId = store.readLong();

        loadBalanceId = store.readLong();

        lastState = store.readInt();
        lastSessionPersistedGlyphCount = store.readInt();
        // the glyphs that earlier sessions persisted are still in the store, so the count goes on from there
        currentSessionPersistedGlyphCount = lastSessionPersistedGlyphCount;

        lastSessionFirstRenderAchieved = store.readBoolean();

        lastKnownLatitude = store.readLong();
        lastKnownLongitude = store.readLong();

        return true;
    }

    public synchronized void writeMain(ByteArrayReadWriter store) throws Exception {

        store.reset();

        store.writeInt(STORE_MAGIC_NUMBER);

        store.writeUTF(version);

        store.writeLong(deviceId);

        store.writeLong(loadBalanceId);

        store.writeInt(lastState);
        store.writeInt(lastSessionPersistedGlyphCount);

        store.writeBoolean(lastSessionFirstRenderAchieved);

        store.writeLong(lastKnownLatitude);
        store.writeLong(lastKnownLongitude);
    }

    /**
     * Produces a debug dump without taking the lock. The Volatile section lists session-only
     * fields and the Persisted section lists what writeMain stores, with the constant magic number
     * and coordinates shown as raw long bits.
     */
    public String toString() {

        StringBuffer buff = new StringBuffer();

        buff.append("Volatile\n");

        buff.append("currentSessionFirstRenderAchieved = ").append(currentSessionFirstRenderAchieved).append("\n");
        buff.append("currentSessionPersistedGlyphCount = ").append(currentSessionPersistedGlyphCount).append("\n");

        buff.append("Persisted\n");

        buff.append("STORE_MAGIC_NUMBER = ").append(STORE_MAGIC_NUMBER).append("\n");

        buff.append("version = ").append(version).append("\n");

        buff.append("deviceId = ").append(deviceId).append("\n");

        buff.append("loadBalanceId = ").append(loadBalanceId).append("\n");

        buff.append("lastState = ").append(lastState).append("\n");

        buff.append("lastSessionPersistedGlyphCount = ").append(lastSessionPersistedGlyphCount).append("\n");

        buff.append("lastSessionFirstRenderAchieved = ").append(lastSessionFirstRenderAchieved).append("\n");

        buff.append("lastKnownLatitude = ").append(lastKnownLatitude).append("\n");
        buff.append("lastKnownLongitude = ").append(lastKnownLongitude).append("\n");

        return buff.toString();
    }

    /**
     * Reads 15 ints directly into the static AppParameters fields, so the loaded values apply
     * process-wide. The order must match writeAppParameters field for field, and the method
     * returns true whenever no read throws.
     */
    public synchronized boolean readAppParameters(ByteArrayReadWriter store) throws Exception {
        
        store.reset();

        AppParameters.LOW_MEMORY_WARNING_THRESHOLD = store.readInt();
        AppParameters.MIN_RESOURCE_WAIT_TIME = store.readInt();
        AppParameters.GLYPH_CACHE_MAX_SIZE = store.readInt();
        AppParameters.MAX_RAW_GLYPH_SUB_CACHES = store.readInt();
        AppParameters.DICTIONARY_MAX_CACHE_SIZE = store.readInt();
        AppParameters.PAGE_MAX_CACHE_SIZE = store.readInt();
        AppParameters.SEGMENT_MAX_CACHE_SIZE = store.readInt();
        AppParameters.IMAGE_MAX_CACHE_SIZE = store.readInt();
        AppParameters.LOCAL_IMAGE_CACHE_SIZE = store.readInt();
        AppParameters.MAX_L2_IMAGE_QUEUE_SIZE = store.readInt();
        AppParameters.MAX_L2_SESSION_QUEUE_SIZE = store.readInt();
        AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE = store.readInt();
        AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE = store.readInt();
        AppParameters.GLYPH_REQUESTS_QUEUE_SIZE = store.readInt();
        AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE = store.readInt();

        return true;
    }

    /**
     * Writes 15 ints with no count or tags. Adding, removing or reordering one here needs the same
     * change in readAppParameters.
     */
    public synchronized void writeAppParameters(ByteArrayReadWriter store) throws Exception {

        store.reset();

        store.writeInt(AppParameters.LOW_MEMORY_WARNING_THRESHOLD);
        store.writeInt(AppParameters.MIN_RESOURCE_WAIT_TIME);

        store.writeInt(AppParameters.GLYPH_CACHE_MAX_SIZE);
        store.writeInt(AppParameters.MAX_RAW_GLYPH_SUB_CACHES);

        store.writeInt(AppParameters.DICTIONARY_MAX_CACHE_SIZE);
        store.writeInt(AppParameters.PAGE_MAX_CACHE_SIZE);
        store.writeInt(AppParameters.SEGMENT_MAX_CACHE_SIZE);
        store.writeInt(AppParameters.IMAGE_MAX_CACHE_SIZE);
        store.writeInt(AppParameters.LOCAL_IMAGE_CACHE_SIZE);

        store.writeInt(AppParameters.MAX_L2_IMAGE_QUEUE_SIZE);
        store.writeInt(AppParameters.MAX_L2_SESSION_QUEUE_SIZE);

        store.writeInt(AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE);
        store.writeInt(AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE);
        store.writeInt(AppParameters.GLYPH_REQUESTS_QUEUE_SIZE);
        store.writeInt(AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE);
    }

    /**
     * Rebuilds [key, value] rows from a record that holds a count followed by values. Keys are not
     * stored; each value's key comes from its position, in the blocks 0-7, 20-29, 40-49, 60-68,
     * 80-87 and 100-103, which makes 49 rows. Exactly 49 values are read whatever the count says,
     * so the count must be at least 49, and any rows past index 48 stay {0, 0}.
     */
    public synchronized int[][] readSessionStats(ByteArrayReadWriter store) throws Exception {
        
        store.reset();

        int size = store.readInt();

        // Builds int[size][2]; the assignments below then replace each row with a fresh pair.
        int[][] data = (int[][]) Array.newInstance(int.class, new int[] {size, 2});

        data[0] = new int[] {0, store.readInt()};
        data[1] = new int[] {1, store.readInt()};
        data[2] = new int[] {2, store.readInt()};
        data[3] = new int[] {3, store.readInt()};
        data[4] = new int[] {4, store.readInt()};
        data[5] = new int[] {5, store.readInt()};
        data[6] = new int[] {6, store.readInt()};
        data[7] = new int[] {7, store.readInt()};
        data[8] = new int[] {20, store.readInt()};
        data[9] = new int[] {21, store.readInt()};
        data[10] = new int[] {22, store.readInt()};
        data[11] = new int[] {23, store.readInt()};
        data[12] = new int[] {24, store.readInt()};
        data[13] = new int[] {25, store.readInt()};
        data[14] = new int[] {26, store.readInt()};
        data[15] = new int[] {27, store.readInt()};
        data[16] = new int[] {28, store.readInt()};
        data[17] = new int[] {29, store.readInt()};
        data[18] = new int[] {40, store.readInt()};
        data[19] = new int[] {41, store.readInt()};
        data[20] = new int[] {42, store.readInt()};
        data[21] = new int[] {43, store.readInt()};
        data[22] = new int[] {44, store.readInt()};
        data[23] = new int[] {45, store.readInt()};
        data[24] = new int[] {46, store.readInt()};
        data[25] = new int[] {47, store.readInt()};
        data[26] = new int[] {48, store.readInt()};
        data[27] = new int[] {49, store.readInt()};
        data[28] = new int[] {60, store.readInt()};
        data[29] = new int[] {61, store.readInt()};
        data[30] = new int[] {62, store.readInt()};
        data[31] = new int[] {63, store.readInt()};
        data[32] = new int[] {64, store.readInt()};
        data[33] = new int[] {65, store.readInt()};
        data[34] = new int[] {66, store.readInt()};
        data[35] = new int[] {67, store.readInt()};
        data[36] = new int[] {68, store.readInt()};
        data[37] = new int[] {80, store.readInt()};
        data[38] = new int[] {81, store.readInt()};
        data[39] = new int[] {82, store.readInt()};
        data[40] = new int[] {83, store.readInt()};
        data[41] = new int[] {84, store.readInt()};
        data[42] = new int[] {85, store.readInt()};
        data[43] = new int[] {86, store.readInt()};
        data[44] = new int[] {87, store.readInt()};
        data[45] = new int[] {100, store.readInt()};
        data[46] = new int[] {101, store.readInt()};
        data[47] = new int[] {102, store.readInt()};
        data[48] = new int[] {103, store.readInt()};

        return data;
    }

    /**
     * Writes the row count and then only column 1 of each row, dropping the keys. For
     * readSessionStats to give each value its right key, the rows must be in its key order. For
     * example, rows {0,5},{1,9} are written as the ints 2, 5, 9.
     */
    public synchronized void writeSessionStatistics(int[][] data, ByteArrayReadWriter store) throws Exception {

        store.reset();

        int count = data.length;

        store.writeInt(count);

        for(int i = 0; i < count; i++) {

            store.writeInt(data[i][1]);
        }
    }
}
