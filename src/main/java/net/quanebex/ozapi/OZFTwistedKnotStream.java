/*
 * Tracks one block of data moved as numbered 1024-byte frames. In receive mode, arriving frames
 * are copied into a buffer whose total length is known in advance. In send mode, frames are handed
 * out from a wrapped array and each one is marked once it has gone through. Each frame has a flag
 * in frameFlags that is set only once. Bytes are counted into received or sent, and status becomes
 * complete when that count reaches length. A sender loops over getNextFrameNo, getFrame and
 * markFrame; rewindFrameNo restarts the scan so unmarked frames are offered again.
 */
package net.quanebex.ozapi;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Data is transferred in frames of 1024 bytes.
public class OZFTwistedKnotStream {	
	/**
	 * This class sets Ready, Transfer and Complete itself; Suspend and Reset are only set through
	 * setStatus.
	 */
	public static final int OZFTwistedKnotStreamStatusReady = 1;
	public static final int OZFTwistedKnotStreamStatusTransfer = 2;
	public static final int OZFTwistedKnotStreamStatusSuspend = 3;
	public static final int OZFTwistedKnotStreamStatusReset = 4;
	public static final int OZFTwistedKnotStreamStatusComplete = 5;
	
	private long				uniqueID;
	private long				streamID;
	private int				status;
	private long				address;
	private int				length;
	private int				sent;
	private int				received;
	private	int				frameCount;
	private	int				nextFrameNo;
	private boolean			sending;
	private ByteBuffer	buffer;
	private	byte[]			frameFlags;	
	
	public OZFTwistedKnotStream(int length, long streamID, long uniqueID, long address) {	//Receive
		sending = false;
		this.length = length;
		this.streamID = streamID;
		this.uniqueID = uniqueID;
		this.address = address;
		received = 0;
		status = OZFTwistedKnotStreamStatusReady;
		
		if (length == 0) {
			this.frameCount = 0;
			this.buffer = null;
			this.frameFlags = null;				
		}
		else {
			// This is a ceiling division: a 2500-byte stream needs (2500 + 1023) / 1024 = 3
			// frames.
			this.frameCount = (length + 1024 - 1) / 1024;
			this.buffer = ByteBuffer.allocate(length);				
			this.frameFlags = new byte[frameCount];				
		}		
	}
	
	public OZFTwistedKnotStream(byte[] bytes, long streamID, long uniqueID, long address) {	//Send
		sending = true;
		this.streamID = streamID;
		this.uniqueID = uniqueID;
		this.address = address;
		sent = 0;
		nextFrameNo = 0;
		status = OZFTwistedKnotStreamStatusReady;
		
		// An empty send stream has zero frames, so getNextFrameNo returns -1 at once and getFrame
		// returns 0.
		if(bytes == null || bytes.length == 0) {
			this.buffer = null;
			this.frameFlags = null;
			this.frameCount = 0;
		}
		else {
			buffer = ByteBuffer.wrap(bytes);
			
			length = bytes.length;
			frameCount = (length + 1024 - 1) / 1024;
			frameFlags = new byte[frameCount];				
		}
	}
	
	public long getStreamID() { return streamID; }
	
	public int getStatus() { return status; }
	
	public void setStatus(int value) { status = value; }
	
	public long getUniqueID() { return uniqueID; }
	
	public long getAddress() { return address; }
	
	public int getLength() { return length; }

	public int getReceived() { return received; }
	
	public int getSent() { return sent; }
	
	/**
	 * The data is returned only once the stream is fully received. The returned array is the
	 * buffer's backing array, so changes to it show in later getBytes calls.
	 */
	public byte[] toByteArray() {
		if(sending == true) {
			return null;
		}
		
		if(length != received) {
			return null;
		}
		
		if(buffer == null) {
			return new byte[0];
		}
		
		return buffer.array();
	}
	
	public void fillFrame(byte[] packet, int frameNo) {
		int frameBytes;
		
		if(sending == true)	{
			return;
		}
		
		if(frameNo < 0 || frameNo >= frameCount) {
			return;
		}
		
		synchronized (this) {
			// A repeated frame is ignored, so its bytes are never counted twice in received.
			if(frameFlags[frameNo] != 0) {
				return;
			}
			
			((Buffer) buffer).position(frameNo * 1024);				
			
			frameBytes = 0;
			// Only the last frame can be short. For length 2500, frame 2 holds 2500 % 1024 = 452
			// bytes; a remainder of 0 means the last frame is full.
			if(frameNo == frameCount - 1)
				frameBytes = length % 1024;
			
			if(frameBytes == 0)
				frameBytes = 1024;
			
			// packet must hold at least frameBytes bytes, starting at index 0.
			buffer.put(packet, 0, frameBytes);
			frameFlags[frameNo] = 1;
			received += frameBytes;			
			if(length == received)
				status = OZFTwistedKnotStreamStatusComplete;
			else
				status = OZFTwistedKnotStreamStatusTransfer;
		}		
	}
	
	public boolean getBytes(byte[] bytes, int position, int count) {
		int startFrameNo;
		int lastFrameNo;
		
		if(sending == true)	{
			return false;
		}

		if(position < 0 || count <= 0 || position + count > length) {
			return false;
		}
		
		startFrameNo = position / 1024;
		lastFrameNo = (position + count - 1) / 1024;
		
		// Every frame the range touches must have arrived. For example, position 1000 with count
		// 100 spans frames 0 and 1, and partial data is never returned.
		for(int nFrameNo = startFrameNo; nFrameNo <= lastFrameNo; nFrameNo++) {
			if(frameFlags[nFrameNo] == 0) {
				return false;
			}
		}
		
		synchronized (this) {
			((Buffer) buffer).position(position);
			buffer.get(bytes, 0, count);
		}
		return true;		
	}
	
	public void rewindFrameNo() {
		if(sending == false)	{
			return;
		}
		
		nextFrameNo = 0;
	}
	
	public int getNextFrameNo() {
		if(sending == false)	{
			return -1;
		}		
		
		if(nextFrameNo < 0 || nextFrameNo >= frameCount) {
			return -1;
		}
		
		// Returns the first unmarked frame at or after the cursor and moves the cursor past it, so
		// each frame is offered once per pass until rewindFrameNo.
		while(nextFrameNo < frameCount) {
			if(frameFlags[nextFrameNo] == 0)			
				return nextFrameNo++;
			
			nextFrameNo++;
		}
		
		return -1;
	}
	
	public int getFrame(byte[] packet, int frameNo) {
		int frameBytes;
		
		if(sending == false)	{
			return 0;
		}
		
		if(frameNo < 0 || frameNo >= frameCount) {
			return 0;
		}

		((Buffer) buffer).position(frameNo * 1024);				
		
		frameBytes = 0;
		if(frameNo == frameCount - 1)
			frameBytes = length % 1024;
		
		if(frameBytes == 0)
			frameBytes = 1024;		
				
		// Reading a frame does not mark it; only markFrame counts it as sent, so after a rewind
		// the frame is offered again.
		buffer.get(packet, 0, frameBytes);
		
		status = OZFTwistedKnotStreamStatusTransfer;
		return frameBytes;
	}
	
	public void markFrame(int frameNo) {
		int frameBytes;
		
		if(sending == false)	 {
			return;
		}		
		
		if(frameNo < 0 || frameNo >= frameCount) {
			return;
		}
		
		synchronized (this) {
			if(frameFlags[frameNo] != 0) {
				return;
			}
			
			frameBytes = 0;
			if(frameNo == frameCount - 1)
				frameBytes = length % 1024;
			
			if(frameBytes == 0)
				frameBytes = 1024;
			
			frameFlags[frameNo] = 1;
			sent += frameBytes;
			// sent adds up the sizes of marked frames, so Complete is reached only after every
			// frame has been marked.
			if(length == sent)
				status = OZFTwistedKnotStreamStatusComplete;
		}				
	}
}
