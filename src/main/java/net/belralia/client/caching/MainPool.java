/*
 * Holds the application's object pools and a few shared single instances as static state, so
 * callers borrow and give back objects instead of allocating them each time. initialise must run
 * first: it builds every pool and shared instance, and until then each getter, returner, counter
 * and reset meets a null field. Each pool is made from a size and a class name, and each getter
 * casts what its pool hands out to that class. reset rewinds every pool and the shared packets
 * together, and every accessor is static synchronized, so all pool traffic goes through one lock
 * on the MainPool class.
 */
package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.Area;
import net.belralia.client.Glyph;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.BackstackPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtImgPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
 * This class holds all of the pools
 * for the main application.
 */
public class MainPool {

  /**
   * Pool fields, null until initialise and replaced by fresh pools each time it runs.
   */
  private static ObjectPool glyphPool;
	private static ObjectPool byteBufPool;
	private static ObjectPool txtImgPktPool;
	private static ObjectPool txtSeqPktPool;
  private static ObjectPool byteArrayPool;
  private static ObjectPool rectPool;
  private static ObjectPool commsPacketPool;
  private static ObjectPool uberIntArrayPool;
  private static ObjectPool areaPool;
  
  /**
   * Single shared instances, not pooled: every caller gets the same object, so one caller's
   * contents are visible to the next until reset clears them.
   */
  public static PUPRectPacket rectPacket;
  public static PUPImgSeqPacket imageSeqPacket;
  public static BackstackPacket backStack;
  
  /**
   * One preallocated exception object; reset leaves it untouched.
   */
  public static BiNuException biNuException;
  
  private MainPool() {
    // keep the constructor private so we can't instantiate this class
  }
  
  /**
   * Calling this again drops the previous pools along with whatever they hold, so objects borrowed
   * earlier cannot be returned to the new pools.
   */
  public static void initialise() {
  
  	// The class name string must name the class the matching getter casts to, or that getter fails
  	// with a ClassCastException.
  	glyphPool = new ObjectPool(
				AppParameters.GLYPH_POOL_SIZE,
				"net.belralia.client.Glyph"
				,
				2);
 
		uberIntArrayPool = new ObjectPool(
				AppParameters.UBER_INT_ARRAY_POOL_SIZE,
				"net.belralia.client.caching.UberIntArray"
				,
				2);
  	
		byteBufPool = new ObjectPool(
				AppParameters.BYTE_BUF_POOL_SIZE,
				"net.belralia.shared.ByteBuf"
				,
				2);
  	
		txtImgPktPool = new ObjectPool(
				AppParameters.TXT_IMG_PKT_POOL_SIZE,
				"net.belralia.client.comms.protocol.pup.PUPTxtImgPacket"
				,
				2);
		
		txtSeqPktPool = new ObjectPool(
				AppParameters.TXT_SEQ_PKT_POOL_SIZE,
				"net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket"
				,
				2);
		
    byteArrayPool = new ObjectPool(AppParameters.BYTE_ARRAY_POOL_SIZE,
				"net.belralia.client.caching.ByteArray"
				,
				2);

    // Unlike the pools above, the rectangle, comms packet and area pools take their sizes from
    // literals here, not from AppParameters, so changing them means editing this method.
    rectPool = new ObjectPool(5,
				"net.belralia.client.Rectangle"
				,
				2);
    commsPacketPool = new ObjectPool(1,
				"net.belralia.client.comms.PUPCommsPacket"
				,
				2);

    areaPool = new ObjectPool(10,
				"net.belralia.client.Area"
				,
				2);

    rectPacket = new PUPRectPacket();
    imageSeqPacket = new PUPImgSeqPacket();
    
    backStack = new BackstackPacket();
    
    biNuException = new BiNuException();
    
  }

  /**
   * Resets every pool plus rectPacket, imageSeqPacket and backStack, but not biNuException;
   * objects still held by callers are reset along with their pools, so callers should not keep
   * using them afterwards.
   */
  public static final synchronized void reset() {

		logMessage("Resetting main object pool");
    
  	glyphPool.reset();
  	uberIntArrayPool.reset();
  	byteBufPool.reset();
  	txtImgPktPool.reset();
		txtSeqPktPool.reset();
  	rectPacket.reset();
		imageSeqPacket.reset();
		
		byteArrayPool.reset();
    rectPool.reset();
    commsPacketPool.reset();
    backStack.reset();
    
    areaPool.reset();
  }
  
  /**
   * Each getter casts the pool's object to its own type and passes on the pool's BiNuException;
   * hand each object back through its matching return method so the pool's counts stay right.
   */
  static public synchronized Area getArea() throws BiNuException {
  	return (Area) areaPool.getObject();
  }
  
  static public synchronized void returnArea(Area area) {
  	areaPool.returnObject(area);
  }

  /**
   * Counters read the pool directly under the same class lock as get and return, so a reading
   * never falls in the middle of one of those calls.
   */
  static public synchronized int getAreaPoolInUseCount() {
  	return areaPool.getInUseCount();
  }
  
  static public synchronized int getAreaPoolMaxInUseCount() {
  	return areaPool.getMaxInUseCount();
  }
  
  static public synchronized UberIntArray getUberIntArray() throws BiNuException {
  	return (UberIntArray) uberIntArrayPool.getObject();
  }
  
  static public synchronized void returnUberIntArray(UberIntArray uberIntArray) {
  	uberIntArrayPool.returnObject(uberIntArray);
  }

  static public synchronized int getUberIntArrayPoolInUseCount() {
  	return uberIntArrayPool.getInUseCount();
  }
  
  static public synchronized int getUberIntArrayPoolMaxInUseCount() {
  	return uberIntArrayPool.getMaxInUseCount();
  }
  
  /**
   * The comms packet pool is built with size one in initialise, so at most one packet is handed
   * out before it is returned.
   */
  static public synchronized PUPCommsPacket getCommsPacket() throws BiNuException {
    PUPCommsPacket commsPkt = (PUPCommsPacket) commsPacketPool.getObject();

    return commsPkt;
  }
 
  static public synchronized void returnCommsPacket(PUPCommsPacket commsPacket) {
  	commsPacketPool.returnObject(commsPacket);
  }
  
  static public synchronized int getCommsPacketPoolInUseCount() {
  	return commsPacketPool.getInUseCount();
  }
  
  static public synchronized int getCommsPacketPoolMaxInUseCount() {
  	return commsPacketPool.getMaxInUseCount();
  }
  
  static public synchronized Rectangle getRectangle() throws BiNuException {
    return (Rectangle) rectPool.getObject();
  }
 
  static public synchronized void returnRectangle(Rectangle rectangle) {
    rectPool.returnObject(rectangle);
  }
 
  static public synchronized int getRectanglePoolInUseCount() {
  	return rectPool.getInUseCount();
  }
  
  static public synchronized int getRectanglePoolMaxInUseCount() {
  	return rectPool.getMaxInUseCount();
  }
  
  /**
   * ByteArray and UberIntArray come from this package, and their pools are named by their full
   * package path in initialise.
   */
  static public synchronized ByteArray getByteArray() throws BiNuException {
    return (ByteArray) byteArrayPool.getObject();
  }
  
  static public synchronized void returnByteArray(ByteArray byteArray) {
    byteArrayPool.returnObject(byteArray);
  }
  
  static public synchronized int getByteArrayPoolInUseCount() {
  	return byteArrayPool.getInUseCount();
  }
  
  static public synchronized int getByteArrayPoolMaxInUseCount() {
  	return byteArrayPool.getMaxInUseCount();
  }
  
  static public synchronized Glyph getGlyph() throws BiNuException {
  	return (Glyph) glyphPool.getObject();
  }
  
  static public synchronized void returnGlyph(Glyph glyph) {
  	glyphPool.returnObject(glyph);
  }

  static public synchronized int getGlyphPoolInUseCount() {
  	return glyphPool.getInUseCount();
  }
  
  static public synchronized int getGlyphPoolMaxInUseCount() {
  	return glyphPool.getMaxInUseCount();
  }
  
  /**
   * These are ByteBuf objects from the shared package, pooled apart from the byte array pool
   * above.
   */
  static public synchronized ByteBuf getByteBuffer() throws BiNuException {
    return (ByteBuf) byteBufPool.getObject();
  }
  
  static public synchronized void returnByteBuffer(ByteBuf byteBuffer) {
  	byteBufPool.returnObject(byteBuffer);
  }
  
  static public synchronized int getByteBufPoolInUseCount() {
  	return byteBufPool.getInUseCount();
  }
  
  static public synchronized int getByteBufPoolMaxInUseCount() {
  	return byteBufPool.getMaxInUseCount();
  }
  
  static public synchronized PUPTxtImgPacket getTxtImgPacket() throws BiNuException {
    return (PUPTxtImgPacket) txtImgPktPool.getObject();
  }
  
  static public synchronized void returnTxtImgPacket(PUPTxtImgPacket pkt) {
  	txtImgPktPool.returnObject(pkt);
  }
  
  static public synchronized int getTxtImgPacketPoolInUseCount() {
  	return txtImgPktPool.getInUseCount();
  }
  
  static public synchronized int getTxtImgPacketPoolMaxInUseCount() {
  	return txtImgPktPool.getMaxInUseCount();
  }
  
  static public synchronized PUPTxtSeqPacket getTxtSeqPacket() throws BiNuException {
    return (PUPTxtSeqPacket) txtSeqPktPool.getObject();
  }
  
  static public synchronized void returnTxtSeqPacket(PUPTxtSeqPacket pkt) {
  	txtSeqPktPool.returnObject(pkt);
  }
  
  static public synchronized int getTxtSeqPacketPoolInUseCount() {
  	return txtSeqPktPool.getInUseCount();
  }
  
  static public synchronized int getTxtSeqPacketPoolMaxInUseCount() {
  	return txtSeqPktPool.getMaxInUseCount();
  }
  
  private static synchronized void logMessage(String message) {
  }
}
