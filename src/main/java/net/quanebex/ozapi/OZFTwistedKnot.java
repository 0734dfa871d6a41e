/*
 * Runs one client connection on its own thread: it opens a non-blocking socket, sends an
 * RSA-encrypted handshake that carries a fresh AES key for incoming data, and after the server's
 * connect packet encrypts outgoing data with the salt that packet returned. Each packet is a run
 * of 16-byte AES blocks whose plaintext header holds type, length and a CRC32 of the bytes after
 * offset 8. send() registers an outgoing stream and queues a stream-info control packet; the
 * selector loop then interleaves queued control packets with frames from streams the peer has
 * asked to continue. Incoming packets fill receivers and report progress to the delegate. Setters,
 * send(), ping(), connect() and close() may be called from other threads, while handleRead,
 * handleWrite and both buffers belong to the socket thread.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements Runnable so connect() can run this object as the socket thread; each run() call owns
 * one socket and one selector from open to close.
 */
public class OZFTwistedKnot implements Runnable
{
    /**
     * Size of the header in front of frame data; control packets are exactly this long and frame
     * payload starts at this offset.
     */
    private static final int FRAME_HEADER_SIZE = 32;
    public static final int FRAME_SIZE = 1024;
    /**
     * Largest packet accepted or built: 32 + 1024 = 1056 bytes, which is also the capacity of
     * writeBuffer, so one full frame packet fits after encryption.
     */
    private static final int MAX_PACKET_SIZE = FRAME_HEADER_SIZE + FRAME_SIZE;
    /**
     * Codes passed to the delegate's notify(): Connect when the connect packet's flag is 0,
     * Continue for any other flag, Disconnect when the socket thread ends.
     */
    public static final int OZFTwistedKnotStatusConnect = 1;
    public static final int OZFTwistedKnotStatusContinue = 2;
    public static final int OZFTwistedKnotStatusDisconnect = 3;
    public static final int OZFTwistedKnotStatusExpire = 4;
    /**
     * Packet type codes, sent as the short at offset 0 of each decrypted packet and dispatched in
     * handleRead.
     */
    private static final int PACKET_TYPE_CONNECT = 9;
    private static final int PACKET_TYPE_CONTINUE = 4;
    private static final int PACKET_TYPE_FRAME = 2;
    private static final int PACKET_TYPE_PAUSE = 5;
    private static final int PACKET_TYPE_PING = 8;
    private static final int PACKET_TYPE_RECEIVED = 3;
    private static final int PACKET_TYPE_RESET = 6;
    private static final int PACKET_TYPE_RETRY = 7;
    private static final int PACKET_TYPE_STREAM_INFO = 1;

    private static Logger logger = Logger.getLogger(OZFTwistedKnot.class.getName());

    /**
     * The decrypt pair is built from random bytes chosen in getHandshakeData, the encrypt pair
     * from the salt in the server's connect packet; both use ECB without padding, which is why
     * every packet length is a multiple of 16.
     */
    private Cipher decryptAES;
    private Key decryptKey;
    private Cipher encryptAES;
    private Key encryptKey;
    private OZFTwistedKnotDelegate handler;
    private int port;
    private String publicKey;
    /**
     * connected turns true once the socket is open; handshaked only after the connect packet
     * arrives, and until then handleWrite sends nothing but the handshake.
     */
    private boolean connected = false;
    private boolean handshaked = false;
    /**
     * Set by close(), setAddress, setPort and the thread's own exit; connect() only starts a
     * thread while it is true.
     */
    private boolean reconnect = true; // should reconnect when opened/address set.

    /////////////////////////////////////////////////////////////////////////////////////////////
    // ivar

    private final int connectionID = 0;
    /**
     * Written by the connect packet and reused: the next handshake sends these 16 bytes at offset
     * 16, and they are also the AES encrypt key.
     */
    private final byte[] encryptSalt = new byte[16];
    private String address = null;
    private Thread thread = null;
    /**
     * Selector of the running thread, kept so other threads can call wakeup() after queueing work
     * or closing.
     */
    private Selector threadSelector = null;

    // for read and receivers
    private final Map<Long, Map<Long, OZFTwistedKnotStream>> receivers = new HashMap<>();
    /**
     * Holds encrypted bytes as read; twice the largest packet so the tail of one packet and the
     * start of the next can sit together before compaction.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE * 2);
    /**
     * Number of bytes handleRead needs before it can decrypt: 16 while waiting for a header, then
     * the full size that header announces.
     */
    private int packetLength = 16;
    /**
     * Time of the last read that returned data; getLastReceived exposes it so a caller can judge
     * whether the link has gone quiet.
     */
    private long lastReceived = System.currentTimeMillis();

    // for write and senders
    private final Map<Long, Map<Long, OZFTwistedKnotStream>> senders = new HashMap<>();
    /**
     * Holds the one encrypted packet being written, kept flipped so remaining() is the count still
     * to send.
     */
    private final ByteBuffer writeBuffer = ByteBuffer.allocate(MAX_PACKET_SIZE);
    /**
     * Streams the peer has asked to continue; handleWrite picks one at random per frame. Its
     * monitor also guards senders, receivers and nextStreamID.
     */
    private final List<OZFTwistedKnotStream> senderQueue = new ArrayList<>();
    /**
     * Plaintext control packets waiting to be sent ahead of any frame; guarded by its own monitor
     * because send() and ping() add to it from other threads.
     */
    private final List<ByteBuffer> controlPacket = new ArrayList<>();
    private long nextStreamID = 0;
    /**
     * Supplies the handshake's random key bytes and the choice of which queued stream sends next.
     */
    private final Random rand = new SecureRandom();


    /////////////////////////////////////////////////////////////////////////////////////////////
    // override methods

    public OZFTwistedKnot()
    {
        super();
    }

    /**
     * Stops the socket thread if the object is finalized while a connection is still running.
     */
    @Override
    public void finalize()
    {
        close();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // socket related methods

    public synchronized void connect() {
        // Does nothing unless reconnect is set, so repeated calls while a thread runs do not start
        // a second one; an older thread is closed first.
        if (reconnect == true) {
            if (thread != null) {
                close();
            }

            // Each new connection begins by expecting a 16-byte header.
            packetLength = 16;
            thread = new Thread(this);
            thread.start();
            reconnect = false;
        }
    }

    /**
     * Interrupting alone would leave the thread blocked in select(), so the selector is woken too;
     * the fields are cleared at once, and the thread's finally block then only resets what it
     * still owns.
     */
    public synchronized void close() {
        if (thread != null) {
            thread.interrupt();
            if (threadSelector != null) {
                threadSelector.wakeup();
            }
            thread = null;
            threadSelector = null;
        }
        // Lets the next connect() start a new thread.
        reconnect = true;
    }


    @Override
    public void run() // on socket thread.
    {
        Selector selector = null;
        SocketChannel socketChannel = null;

        try
        {
            this.connected = false;
            this.handshaked = false;
            // lastReceived restarts so an idle check does not see the previous connection's time.
            this.lastReceived = System.currentTimeMillis();

            // Asks the JDK to prefer IPv4 addresses when resolving this.address.
            System.setProperty("java.net.preferIPv6Addresses","false");
            selector = Selector.open();
            this.threadSelector = selector;
            // Opening blocks until connected; only then is the channel switched to non-blocking
            // and registered for both read and write.
            socketChannel = SocketChannel.open(new InetSocketAddress(this.address, this.port));
            socketChannel.configureBlocking(false);
            socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, null);
            this.connected = true;

            this.readBuffer.clear();
            this.writeBuffer.clear();

            // The encrypted handshake is the first thing written, and handleWrite flushes it
            // before checking handshaked. A null result from a failed setup makes put throw, which
            // ends the thread through the catch below.
            byte[] handshakeData = this.getHandshakeData();
            this.writeBuffer.put(handshakeData);
            this.writeBuffer.flip();

            // Tracks the ops last set on the key so interestOps() is only called when they change.
            int interestOps = SelectionKey.OP_READ|SelectionKey.OP_WRITE;
            while(false == Thread.interrupted()){
                // update interest ops.
                int newInterestOps = 1;

                // 1 is OP_READ and 5 is OP_READ|OP_WRITE: write interest is kept only while bytes
                // are pending or, after the handshake, while control packets or streams are
                // queued, so select() does not keep waking on an always-writable socket.
                if (this.writeBuffer.remaining()>0) {
                    newInterestOps = 5;
                }
                if (this.handshaked==true && (this.controlPacket.size()>0 || this.senderQueue.size()>0)) {
                    newInterestOps |= SelectionKey.OP_WRITE;
                }

                if (interestOps != newInterestOps) {
                    interestOps = newInterestOps;
                    socketChannel.keyFor(selector).interestOps(interestOps);
                }

                // block on selector.
                selector.select();

                // check interrupted and returns.
                if (Thread.interrupted()) {
                    // select() returns when the socket is ready or another thread calls wakeup()
                    // from send(), ping() or close(); an interrupt from close() ends the loop
                    // here, and Thread.interrupted() clears the flag as it reads it.
                    break;
                }

                // handle read and write for all keys
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                // Each selected key is read before it is written, so a reply queued by handleRead
                // can go out in the same pass when the key was also selected writable.
                while(false==Thread.interrupted() && true==it.hasNext()) {
                    SelectionKey key = it.next();

                    if (key.isReadable()) {
                        this.handleRead(key);
                    }
                    if (key.isWritable()) {
                        this.handleWrite(key);
                    }
                }
            }// end of selector loop.

            // reset
            this.handshaked = false;
            this.connected = false;
        } // end of try...
        catch (Exception e){
            logger.severe("Exception on Socket Thread");
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Marks this thread interrupted when it is still the registered connection thread.
            if (thread == Thread.currentThread()) {
                thread.interrupt();
            }
        }
        finally {

            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the thread that is still registered clears the shared fields; if close() and
            // connect() have already started a newer thread, its thread and selector are left
            // alone.
            synchronized (this) {
                if (this.thread == Thread.currentThread()) {
                    this.thread = null;
                    this.reconnect = true;
                }
                if (this.threadSelector == selector) {
                    this.threadSelector = null;
                }
            }
            this.handshaked = false;
            this.connected = false;

            // The delegate hears Disconnect on every exit through this block, whether from
            // close(), a read of -1, a cipher or checksum error, or an exception.
            if (this.handler != null) {
                this.handler.notify(OZFTwistedKnotStatusDisconnect);
            }
            logger.info("Connection terminated...");
        }
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setAddress(String address) {
        // An unchanged address keeps the current connection; a new one only sets reconnect, so the
        // switch takes effect at the next connect().
        if (this.address!=null && this.address!=null && this.address.equals(address))
            return;
        this.address = address;
        this.reconnect = true;
    }

    public void setPort(int port) {
        // Same rule as setAddress: only a changed port marks the connection for restart at the
        // next connect().
        if (this.port == port)
            return;
        this.port = port;
        this.reconnect = true;
    }

    public void setHandler(OZFTwistedKnotDelegate handler) {
        this.handler = handler;
    }

    public long getLastReceived() {
        return this.lastReceived;
    }

    /**
     * Starts an outgoing transfer: the packet's bytes become a stream registered under the
     * destination address, and a stream-info control packet tells the peer its ID, length and
     * uniqueID; frames follow only after the peer answers with a continue packet. A null packet
     * body sends nothing.
     */
    public void send(OZFTwistedKnotPacket packet, long uniqueID, long address) {
        byte[] data = packet.getPacket();
        if (data == null) {
            return ;
        }
        long streamID;
        // Stream IDs come from a counter under the senderQueue monitor, so concurrent callers get
        // distinct values; on the wire they are truncated to 32-bit ints.
        synchronized (this.senderQueue) {
            streamID = this.nextStreamID;
            this.nextStreamID = this.nextStreamID + 1;
        }
        OZFTwistedKnotStream stream = new OZFTwistedKnotStream(data, streamID, uniqueID, address);
        synchronized (this.senderQueue) {
            Map<Long, OZFTwistedKnotStream> streams = this.senders.get(address);
            if (streams == null) {
                streams = new HashMap<>();
                this.senders.put(address, streams);
            }
            streams.put(streamID, stream);
        }
        this.sendControlPacket(PACKET_TYPE_STREAM_INFO, address, streamID, stream.getLength(), uniqueID);
        // Wakes select() so the socket thread recomputes interest ops and sends the queued control
        // packet.
        if (this.threadSelector != null) {
            this.threadSelector.wakeup();
        }
    }

    /**
     * Queues a 16-byte ping: type, length 16 and zero fields. At this length handleWrite computes
     * no CRC, just as handleRead checks none for 16-byte packets.
     */
    public void ping() {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short)PACKET_TYPE_PING);
        buf.putShort((short)16);
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0);
        synchronized (this.controlPacket) {
            this.controlPacket.add(buf);
        }
        if (this.threadSelector != null) {
            this.threadSelector.wakeup();
        }
    }

    public boolean getConnected() {
        return this.connected;
    }

    public boolean getHandshaked() {
        return this.handshaked;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // The following methods run on socket thread.

    private byte[] decodeBase64(byte[] input) {
        // lookup table for characters 0x20 - 0x7F, 99 marks an invalid character
        final byte[] pem_array = {
                99, 99, 99, 99,  99, 99, 99, 99, 99, 99, 99, 62, 99, 99, 99, 63, // 0x20 - 0x2F
                52, 53, 54, 55,  56, 57, 58, 59, 60, 61, 99, 99, 99, 99, 99, 99, // 0x30 - 0x3F
                99,  0,  1,  2,   3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, // 0x40 - 0x4F
                15, 16, 17, 18,  19, 20, 21, 22, 23, 24, 25, 99, 99, 99, 99, 99, // 0x50 - 0x5F
                99, 26, 27, 28,  29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, // 0x60 - 0x6F
                41, 42, 43, 44,  45, 46, 47, 48, 49, 50, 51, 99, 99, 99, 99, 99  // 0x70 - 0x7F
        };

        // count is the number of valid 6-bit values gathered for the current group of up to four
        // characters.
        int count, tmp, length;
        byte[] pad = { 0, 0, 0 };
        int[] v = new int [4];

        length = input.length;
        // Output is sized for the worst case of three bytes per four input characters and trimmed
        // at the end.
        ByteBuffer ret = ByteBuffer.allocate( ((length + 3) / 4) * 3);
        // Each pass gathers up to four valid values; characters below 0x20 such as line breaks,
        // '=' and characters the table marks invalid are skipped.
        for (int i = 0; i < length; ) {
            count = 0;
            while (i < length) {
                tmp = (int)(input[i++]);
                // skip padding and characters outside the table
                if (tmp < 32 || tmp > 127 || tmp == '=') {
                    continue;
                }
                v[count] = pem_array[tmp - 32];
                if (v[count] != 99 && ++count == 4) {
                    break;
                }
            }

            // Two values pack into one byte, three into two, four into three; for example a final
            // group of two valid characters writes count - 1 = 1 byte, and a lone leftover
            // character writes nothing.
            if (count >= 2) {
                pad[0] = (byte) (v[0] << 2 | v[1] >> 4);
            }
            if (count >= 3) {
                pad[1] = (byte) (v[1] << 4 | v[2] >> 2);
            }
            if (count >= 4) {
                pad[2] = (byte) (v[2] << 6 | v[3]);
            }

            if (count >= 2) {
                ret.put(pad, 0, count - 1);
            }
        }// end of for

        ret.flip();
        // copyOf drops the unused tail of the worst-case allocation.
        return Arrays.copyOf(ret.array(), ret.limit());
    }

    /**
     * Builds the 100-byte handshake, keeps 16 of its random bytes as the AES key for incoming
     * data, and returns the whole packet encrypted with the configured RSA public key; each
     * failure is logged and yields null.
     */
    private byte[] getHandshakeData()
    {
        Cipher rsaCipher;

        try {
            // publicKey is the base64 text of an X.509-encoded RSA key; it must be set before
            // connect(), since a null field fails here and yields null.
            byte[] pubKeyBytes = this.decodeBase64(this.publicKey.getBytes());
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);

            rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        }
        catch(Exception e) {
            logger.severe("RSA encryption setup failed");
            e.printStackTrace();
            return null;
        }


        // prepare handshake
        ByteBuffer packet = ByteBuffer.allocate(100);
        // Layout: int 1 at 0, Unix seconds at 4, connection ID at 12, salt at 16, then random ints
        // from 32 to 99, filling the 100 bytes exactly (4 + 8 + 4 + 16 + 68).
        try {
            packet.order(ByteOrder.BIG_ENDIAN);
            packet.putInt(1);
            packet.putLong(System.currentTimeMillis()/1000);
            packet.putInt(this.connectionID); // connection ID
            if (this.encryptSalt == null || this.encryptSalt.length != 16) {
                for (int i = 0; i < 4; i++) {
                    packet.putInt(0);
                }
            }
            else {
                packet.put(this.encryptSalt);
            }
            // random data, the first 16 bytes become the decryption key
            for (int i = 8; i < 25; i++) {
                // i runs from 8 to 24, so 17 ints (68 bytes) are written, ending exactly at the
                // buffer's capacity.
                packet.putInt(this.rand.nextInt());
            }
        }
        catch(Exception e) {
            logger.severe("handshake data generating failed");
            e.printStackTrace();
            return null;
        }

        // create aes client key decryption
        try {
            byte[] keyBytes = new byte[16];
            // Bytes 32 to 47, the first four random ints, become the key for decrypting every
            // incoming packet of this connection.
            packet.position(32);
            packet.get(keyBytes);
            this.decryptKey = new SecretKeySpec(keyBytes, "AES");
            this.decryptAES = Cipher.getInstance("AES/ECB/NoPadding");
            this.decryptAES.init(Cipher.DECRYPT_MODE, this.decryptKey);

        }
        catch(Exception e) {
            logger.severe("AES decryption setup failed");
            e.printStackTrace();
            return null;
        }

        // encrypt handshake data
        try {
            // The whole 100-byte array goes into one PKCS#1 v1.5 block, which needs 11 bytes of
            // padding, so the RSA key must be at least 111 bytes (888 bits) long.
            byte[] result = rsaCipher.doFinal(packet.array());
            return result;
        }
        catch(Exception e) {
            logger.severe("RSA encryption failed");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drains the socket into readBuffer and processes each complete packet it holds, looping until
     * a read leaves fewer than packetLength bytes; bad lengths, bad checksums and cipher errors
     * cancel the key and close the connection.
     */
    private void handleRead(SelectionKey key)
    {
        boolean finished = false;
        while(false==finished) {
            // read data from socket
            if (this.readBuffer.position() < packetLength) {
                try {
                    // A non-blocking read may return 0; -1 means the peer closed the stream.
                    int readLength = ((ReadableByteChannel)key.channel()).read(this.readBuffer);
                    if (readLength > 0) {
                        this.lastReceived = System.currentTimeMillis();
                    }
                    if (readLength == -1) {
                        key.cancel();
                        this.close(); // closed by server
                        return;
                    }
                } catch (Exception e) {
                    logger.severe("read error");
                    e.printStackTrace();
                    key.cancel();
                    this.close();
                }

                // did read data?
                if (this.readBuffer.position() < packetLength)
                {
                    finished = true;
                    continue;
                }
            }// end of read to buffer

            // decrypt data
            if (this.readBuffer.position() >= packetLength) {
                // flip() puts the buffered bytes in read mode; decryption starts at array index 0,
                // which is where compact() always leaves the next packet.
                this.readBuffer.flip();
                byte[] decrypted;
                try {
                    // Only packetLength bytes are decrypted: first the 16-byte header to learn the
                    // size, then the whole packet once it has arrived, which works because ECB
                    // decrypts each block independently.
                    decrypted = this.decryptAES.doFinal(this.readBuffer.array(), 0, packetLength);
                }
                catch(Exception e) {
                    logger.severe("AES decryption failed");
                    e.printStackTrace();
                    key.cancel();
                    this.close();
                    return;
                }

                ByteBuffer packet = ByteBuffer.wrap(decrypted);
                packet.order(ByteOrder.BIG_ENDIAN);

                // The length must be a multiple of 16, since the cipher adds no padding, and at
                // most 1056.
                int packetSize = packet.getShort(2);
                if ((packetSize&0xF)!=0 || packetSize>MAX_PACKET_SIZE) {
                    logger.severe("invalid packet length");
                    key.cancel();
                    this.close();
                    return;
                }

                // Example: a 48-byte packet with 20 bytes read. The first pass decrypts 16 bytes,
                // sees 48, restores all 20 bytes with position(0) plus compact(), and sets
                // packetLength to 48; once 48 or more bytes are buffered the second pass decrypts
                // 48 and the lengths match.
                if (decrypted.length != packetSize) { // need more data for the full packet.
                    this.readBuffer.position(0);
                    this.readBuffer.compact();// keep all read data
                    this.packetLength = packetSize;
                    finished = false;
                    continue; // continue to read data.
                }
                else {
                    this.packetLength = 16;// use header for next read.
                    // compact() from position packetSize moves any bytes of the next packet to the
                    // front and leaves readBuffer ready for further reads.
                    this.readBuffer.position(packetSize);
                    this.readBuffer.compact(); // shift out the processed packet
                }

                // verify packet header(8) unsigned short
                final int packetType = packet.getShort(0);
                // The checksum is unsigned 32-bit; adding 2^32 to a negative int recovers it so it
                // compares equal to CRC32.getValue().
                long checksum = packet.getInt(4);
                if (checksum < 0) {
                    checksum += 4294967296L;
                }

                // verify CRC32 for the packet
                if (packetSize > 16) {
                    // The CRC covers byte 8 to the end; 16-byte packets are not checked.
                    CRC32 crc32 = new CRC32();
                    crc32.update(decrypted, 8, packetSize -8);
                    if (checksum != crc32.getValue()) {
                        logger.severe("invalid checksum.");
                        key.cancel();
                        this.close();
                        return;
                    }
                }

                // process wrapper
                if (packetType==PACKET_TYPE_STREAM_INFO) { // sender(8), streamID(16), length(20), address(24)
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    long dataLength = packet.getInt(20);
                    long dest = packet.getInt(24);
                    // IDs are unsigned 32-bit on the wire, so negative ints are shifted up by
                    // 2^32, here and in every branch below.
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    if (dest<0) {
                        dest += 4294967296L;
                    }

                    // Without a delegate every offered stream is accepted.
                    boolean accept = true;
                    if (this.handler != null) {
                        accept = this.handler.canReceive(dest, senderID, (int)dataLength);
                    }

                    if (accept) {
                        OZFTwistedKnotStream stream = new OZFTwistedKnotStream((int)dataLength, streamID, dest, senderID);
                        if (this.handler != null) {
                            this.handler.receiveStart(stream);
                        }

                        // A repeated stream ID from the same sender replaces the earlier receive
                        // stream.
                        Map<Long, OZFTwistedKnotStream> streams = this.receivers.get(senderID);
                        if (streams == null) {
                            streams = new HashMap<>();
                            this.receivers.put(senderID, streams);
                        }
                        streams.put(streamID, stream);

                        this.sendControlPacket(PACKET_TYPE_CONTINUE, senderID, streamID, 0, 0); // request array data.
                    }
                    else {
                        // Reject stream. Reset
                        this.sendControlPacket(PACKET_TYPE_RESET, senderID, streamID, 0, 0);
                    }
                } // end of process stream info packet.

                else if (packetType == PACKET_TYPE_FRAME){ // sender(8), streamID(16), marker(20)
                    // Frames for unknown streams are dropped without an acknowledgement; the
                    // packet was already compacted out, so continue moves on to the next one in
                    // readBuffer.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    int marker = packet.getInt(20);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }

                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.receivers.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null){
                        continue;
                    }

                    // retrieve data
                    byte[] frame = new byte[decrypted.length - FRAME_HEADER_SIZE];
                    // The payload is everything after the 32-byte header, including any zero
                    // padding the sender added to reach a 16-byte multiple.
                    packet.position(FRAME_HEADER_SIZE);
                    packet.get(frame);
                    stream.fillFrame(frame, marker);

                    // mark array data received
                    this.sendControlPacket(PACKET_TYPE_RECEIVED, senderID, streamID, marker, 0);

                    // Every frame is acknowledged with its marker before this check;
                    // receiveCompleted fires whenever a frame leaves the stream complete.
                    if (stream.getStatus() == OZFTwistedKnotStream.OZFTwistedKnotStreamStatusComplete && this.handler != null) {
                        this.handler.receiveCompleted(stream);
                    }
                } // end of "process frame packet"

                else if (packetType == PACKET_TYPE_RECEIVED) { // sender(8), streamID(16), marker(20)
                    // An acknowledgement marks that frame of an outgoing stream as delivered, and
                    // sendCompleted fires whenever that leaves the stream complete.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    int marker = packet.getInt(20);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.senders.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null) {
                        continue;
                    }

                    // set the array data as received
                    stream.markFrame(marker);
                    if (stream.getStatus() == OZFTwistedKnotStream.OZFTwistedKnotStreamStatusComplete && this.handler != null) {
                        this.handler.sendCompleted(stream);
                    }
                } // end of "process retrieve packet"

                else if (packetType == PACKET_TYPE_CONTINUE) { // sender(8), streamID(16)
                    // The peer is ready for frames: the stream joins senderQueue at most once,
                    // sendStart is reported only while the stream is still Ready, and the status
                    // becomes Transfer, which also brings a paused stream back into the queue.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.senders.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null) {
                        continue;
                    }

                    synchronized (this.senderQueue) {
                        if (this.senderQueue.indexOf(stream) == -1) {
                            this.senderQueue.add(stream);
                        }
                    }
                    if (stream.getStatus() == OZFTwistedKnotStream.OZFTwistedKnotStreamStatusReady && this.handler != null) {
                        this.handler.sendStart(stream); // notify status
                    }
                    stream.setStatus(OZFTwistedKnotStream.OZFTwistedKnotStreamStatusTransfer);
                } // end of process continue packet...

                else if (packetType == PACKET_TYPE_PAUSE) { // sender(8), streamID(16)
                    // Suspends a stream by taking it out of senderQueue; it stays in senders so a
                    // later continue packet can resume it.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.senders.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null) {
                        continue;
                    }

                    stream.setStatus(OZFTwistedKnotStream.OZFTwistedKnotStreamStatusSuspend);
                    synchronized (this.senderQueue) {
                        this.senderQueue.remove(stream);
                    }
                } // end of process pause packet...

                else if (packetType == PACKET_TYPE_RESET) {
                    // The peer abandoned the stream: the delegate gets sendCompleted with Reset
                    // status, and the stream leaves both senderQueue and senders, so later packets
                    // for it are ignored.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.senders.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null) {
                        continue;
                    }

                    stream.setStatus(OZFTwistedKnotStream.OZFTwistedKnotStreamStatusReset);
                    if (this.handler != null) {
                        this.handler.sendCompleted(stream);
                    }
                    synchronized (this.senderQueue) {
                        this.senderQueue.remove(stream);
                        streams.remove(streamID);
                    }
                } // end of process reset packet...

                else if (packetType == PACKET_TYPE_RETRY) { // sender(8), streamID(16)
                    // Rewinds the stream's frame counter so getNextFrameNo hands out frames again;
                    // senderQueue is left unchanged.
                    long senderID = packet.getInt(8);
                    long streamID = packet.getInt(16);
                    if (senderID<0) {
                        senderID += 4294967296L;
                    }
                    if (streamID<0) {
                        streamID += 4294967296L;
                    }
                    OZFTwistedKnotStream stream = null;
                    Map<Long, OZFTwistedKnotStream> streams = this.senders.get(senderID);
                    if (streams != null) {
                        stream = streams.get(streamID);
                    }
                    if (stream == null) {
                        continue;
                    }

                    stream.rewindFrameNo();
                } // end of process retry packet...

                else if (packetType == PACKET_TYPE_CONNECT) { // connectionID(8), flag(12), salt(16)
                    // Reply to the handshake: its 16-byte salt becomes the AES key for outgoing
                    // packets and is kept for the next handshake, and from here on handleWrite may
                    // send control packets and frames.
                    long cid = packet.getInt(8);
                    int flag = packet.getInt(12);
                    packet.position(16);
                    packet.get(this.encryptSalt);
                    if (cid<0) {
                        cid += 0x100000000L;
                    }
                    logger.info("connection ID is " + cid);

                    try {
                        // setup encryption
                        this.encryptKey = new SecretKeySpec(this.encryptSalt, "AES");
                        this.encryptAES = Cipher.getInstance("AES/ECB/NoPadding");
                        this.encryptAES.init(Cipher.ENCRYPT_MODE, this.encryptKey);
                    }
                    catch(Exception e) {
                        logger.severe("cipher init failed");
                        e.printStackTrace();
                        this.close();
                        return;
                    }

                    this.handshaked = true; // ok to send data array stream

                    // clear all streams when flag is 0.
                    int status = OZFTwistedKnotStatusContinue;
                    // Any other flag keeps senders, receivers and senderQueue across the reconnect
                    // and reports Continue, so unfinished transfers can go on.
                    if (flag == 0) {
                        // Clearing under the senderQueue monitor keeps send() from registering a
                        // stream while the maps are being cleared.
                        synchronized (this.senderQueue) {
                            this.receivers.clear();
                            this.senders.clear();
                            this.senderQueue.clear();
                        }
                        status = OZFTwistedKnotStatusConnect;
                    }

                    if (this.handler != null) {
                        this.handler.notify(status);
                    }
                } // end of process connect packet.

            }// end of buffer is filled.
        } // end of while
    } // end of handleRead

    /**
     * Flushes writeBuffer, then refills it with one encrypted packet at a time, control packets
     * first and otherwise a frame from a randomly chosen queued stream, until the socket stops
     * taking bytes or nothing is left; before the handshake it only flushes.
     */
    private void handleWrite(SelectionKey key)
    {
        boolean finished = false;
        while(false==finished) {
            // write data to socket
            if ( this.writeBuffer.remaining()>0) {
                try {
                    ((WritableByteChannel)key.channel()).write(this.writeBuffer);
                }
                catch (Exception e) {
                    logger.severe("Exception on write channel...");
                    e.printStackTrace();
                    key.cancel();
                    this.close();
                    return;
                }
                // wait for the next writable event to send the rest.
                if (this.writeBuffer.remaining() > 0) {
                    finished = true;
                    continue;
                }
            }

            // wait handshake...
            if (this.handshaked == false) {
                return;
            }

            // write data array
            synchronized (this.senderQueue) {
                ByteBuffer packet = null;
                // Control packets go before frames, so acknowledgements and stream info are not
                // held behind bulk data.
                if (this.controlPacket.size() > 0)
                {
                    synchronized (this.controlPacket) {
                        packet = this.controlPacket.get(0);
                        this.controlPacket.remove(0);
                    }
                }
                else if (this.senderQueue.size() > 0) {
                    // Picking a random stream shares the link among concurrent transfers instead
                    // of finishing them in queue order.
                    int randomIndex = rand.nextInt(this.senderQueue.size());
                    OZFTwistedKnotStream stream = this.senderQueue.get(randomIndex);
                    int marker = stream.getNextFrameNo();
                    // -1 means the stream has no frame to hand out now; it leaves the queue and
                    // the loop looks again, and only a continue packet adds it back.
                    if (marker == -1) {
                        synchronized (this.senderQueue) {
                            this.senderQueue.remove(stream);
                        }
                        continue;
                    }

                    // prepare frame packet
                    byte[] frame = new byte[FRAME_SIZE];
                    int partialSize = stream.getFrame(frame, marker);
                    // Pads the payload to a 16-byte multiple for the unpadded cipher: 1000 bytes
                    // gives padding 8 and dataSize 1040; 1024 gives padding 0 and dataSize 1056,
                    // the maximum.
                    int padding = (16 - (partialSize&0xF))&0xF;
                    int dataSize = FRAME_HEADER_SIZE + partialSize + padding;

                    packet = ByteBuffer.allocate(dataSize);
                    packet.order(ByteOrder.BIG_ENDIAN);
                    packet.putShort((short)PACKET_TYPE_FRAME); // packet type(0): array data
                    packet.putShort((short)dataSize); // length(2)
                    packet.putInt(0); // checksum(4)
                    packet.putInt(0); // unknown(8)
                    // Destination and stream ID are truncated to 32 bits, the same offsets
                    // sendControlPacket uses.
                    packet.putInt((int)stream.getAddress()); // dest(12)
                    packet.putInt((int)stream.getStreamID()); // streamID(16)
                    packet.putInt(marker); // marker(20)
                    packet.putInt(0); // unused(24)
                    packet.putInt(0); // unused(28)

                    packet.put(frame, 0, partialSize); // data
                    for (int i = 0; i < padding; i++) // padding
                    {
                        packet.put((byte)0);
                    }
                }

                if (packet == null){ // no data to send.
                    return;
                }

                // fill header for stream data array
                packet.flip();
                // Each buffer here is allocated to its exact packet size, so array() is the whole
                // packet; after flip, putInt(4, ...) writes the CRC by absolute index.
                byte[] writeData = packet.array();

                // update checksum
                if (writeData.length > 16) {
                    // Matches handleRead: CRC32 of byte 8 onward stored at offset 4, skipped for
                    // 16-byte packets.
                    CRC32 crc32 = new CRC32();
                    crc32.update(writeData, 8, writeData.length-8);
                    packet.putInt(4, (int)crc32.getValue());
                    writeData = packet.array();
                }

                // encrypt packet data
                byte[] encrypted;
                try {
                    encrypted = this.encryptAES.doFinal(writeData, 0, writeData.length);
                }
                catch(Exception e) {
                    logger.severe("AES encryption failed");
                    e.printStackTrace();
                    key.cancel();
                    this.close();
                    return;
                }

                // writeBuffer was fully drained before reaching here, so clearing it loses
                // nothing; the next pass of the loop starts writing this packet.
                this.writeBuffer.clear();
                this.writeBuffer.put(encrypted);
                this.writeBuffer.flip();
            }
        } // end of while
    }

    /**
     * Queues a 32-byte control packet for handleWrite with the peer or destination ID at 12,
     * stream ID at 16 and the two parameters at 20 and 24; it does not wake the selector, so
     * callers off the socket thread, such as send(), must do that.
     */
    private void sendControlPacket(int packetType, long sender, long streamID, long param, long param2)
    {
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short)packetType); // packet type(0)
        buf.putShort((short)32); // length(2)
        buf.putInt(0); // checksum(4)
        buf.putInt(0); // unused(8)
        buf.putInt((int)sender); // sender(12)
        buf.putInt((int)streamID); // streamID(16)
        buf.putInt((int)param); // marker(20)
        buf.putInt((int)param2); // param2(24)
        buf.putInt(0); // unused(28)

        synchronized (this.controlPacket) {
            this.controlPacket.add(buf);
        }
    }
}
