/*
 * Encodes and decodes binary messages. A subclass either wraps received bytes through the
 * byte-array constructor and reads fields in order with the get methods, or writes an outgoing
 * message in setup() with the put methods; getPacket() runs setup() and caches the result.
 * Fixed-width integers are big-endian, as DataInputStream and DataOutputStream define them. Byte
 * arrays and strings carry a variable-length count as a prefix, read by getNumber and written by
 * putNumber.
 */
package net.quanebex.ozapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class OZFTwistedKnotPacket {
	private ByteArrayInputStream		inputStream = null;
	private ByteArrayOutputStream		outputStream = null;
	private DataInputStream					dis = null;
	private DataOutputStream				dos = null;

	public OZFTwistedKnotPacket() {
	}
	
	/**
	 * Each get call moves past the bytes it reads, so fields must be read in the same order they
	 * were written.
	 */
	public OZFTwistedKnotPacket(byte[] data) {
		inputStream = new ByteArrayInputStream(data);
		dis = new DataInputStream(inputStream);		
	}
	
	// ********************************************
	// 	Data Reader
	// ********************************************	
	protected byte getInt8() throws IOException {
		return dis.readByte();
	}
	
	protected short getInt16() throws IOException {
		return dis.readShort();
	}
	
	protected int getInt32() throws IOException {		
		return dis.readInt();
	}
	
	protected int getUInt8() throws IOException {		
		return dis.readUnsignedByte();	
	}
	
	protected int getUInt16() throws IOException {
		return dis.readUnsignedShort();
	}
	
	protected long getUInt32() throws IOException {
		// The 4 bytes are read as a signed int, and 2^32 is added when the result is negative, so
		// 0xFFFFFFFF gives -1 + 4294967296 = 4294967295.
		long	lValue = dis.readInt();
		
		if(lValue < 0)
			lValue += 0x100000000L;
		
		return lValue;
	}	
	
	// Variable-length number: first byte holds 6 value bits, a sign bit (0x40) and a continuation bit (0x80);
	// following bytes hold 7 value bits each plus a continuation bit.
	protected long getNumber() throws IOException {
		long lValue = getUInt8();
		boolean bMinus = (lValue & 0x40) != 0;
		
		// For example, bytes 0x85 0x02 decode to 133. The first byte has its continuation bit set,
		// its sign bit clear and a low value of 5; the second byte adds 2 << 6 = 128 and ends the
		// number.
		if ((lValue & 0x80) != 0) {
			long	lVar;
			int		nShift = 6;
			
			lValue &= 0x3F;
			
			while(true) {
				lVar = getUInt8();
				lValue |= ((lVar & 0x7F) << nShift);
				if ((lVar & 0x80) == 0)
					break;
				
				nShift += 7;
			}
		}
		else
			lValue &= 0x3F;
		
		if (bMinus)
			lValue *= -1;
		
		return lValue;
	}
	
	protected byte[] getBytes() throws IOException {
		long		lLength = getNumber();
		
		// The length is checked against the bytes still available, so a corrupt prefix throws
		// IOException instead of allocating a huge array.
		if(lLength < 0 || lLength > dis.available())
			throw new IOException("Invalid length: " + lLength);
		
		byte[]	buffer = new byte[(int)lLength];
		
		dis.read(buffer);
		
		return buffer;
	}
	
	protected String getString() throws IOException {
		byte[]	buffer = getBytes();
		
		return new String(buffer, "UTF-8");
	}	
	
	// ********************************************
	// 	Data Writer
	// ********************************************
	protected void putInt8(int value) throws IOException {
		dos.writeByte(value);
	}	

	protected void putInt16(int value) throws IOException {
		dos.writeShort(value);
	}
	
	protected void putInt32(int value) throws IOException {
		dos.writeInt(value);
	}
	
	protected void putUInt8(int value) throws IOException {		
		dos.writeByte(value);
	}
	
	protected void putUInt16(int value) throws IOException {
		dos.writeShort(value);
	}
	
	protected void putUInt32(long value) throws IOException {
		dos.writeInt((int)value);
	}	
	
	/**
	 * Writes the form getNumber reads, with the magnitude's low 6 bits and the 0x40 sign in the
	 * first byte, then 7 bits per byte and 0x80 on every byte except the last. For example, -133
	 * is written as 0xC5 0x02.
	 */
	protected void putNumber(long value) throws IOException {
		boolean bMinus = false;
		
		if (value == 0) {
			putInt8(0);
			return;
		}
		
		if (value < 0)
			bMinus = true;
		
		if (bMinus)
			value *= -1;
		
		int nVar = (int)value & 0x3F;
		if (bMinus)
			nVar |= 0x40;
		
		value >>= 6;
		
		if (value != 0)
			nVar |= 0x80;
		
		putUInt8(nVar);
		
		while(value != 0) {
			nVar = (int)value & 0x7F;
			value >>= 7;
			
			if (value != 0)
				nVar |= 0x80;				
			
			putUInt8(nVar);
		}		
	}
	
	protected void putBytes(byte[] bytes) throws IOException {		
		// Null and empty arrays are both written as a single zero-length byte, so the reader gets
		// back an empty array, not null.
		if(bytes == null || bytes.length == 0) {
			putNumber(0);
			return;
		}
		
		long lLength = bytes.length;
		putNumber(lLength);		
		dos.write(bytes);
	}
	
	protected void putString(String str) throws IOException {
		byte[] bytes = null;
		
		bytes = str.getBytes("UTF-8");
		
		putBytes(bytes);
	}
	
	public byte[] getPacket() {
		// setup() runs only on the first successful call, and later calls return a copy of the
		// same bytes. If setup() fails, the streams are dropped and null is returned, so the next
		// call runs setup() again on an empty buffer.
		if(outputStream == null) {
			outputStream = new ByteArrayOutputStream();
			dos = new DataOutputStream(outputStream);
			
			if(setup() == false) {
				dos = null;
				outputStream = null;
				
				return null;
			}
		}
		
		return outputStream.toByteArray();
	}
	
	abstract protected boolean setup(); 
}
