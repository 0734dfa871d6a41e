/*
 * Stand-in server (see README): the server side of one TwistedKnot connection. It reads the client's
 * RSA handshake, answers CONNECT, then exchanges AES-encrypted packets: streams in both directions,
 * pings, and a reply stream for every request stream, sent with the request's unique ID.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.quanebex.ozapi.OZFTwistedKnotStream;

final class KnotConnection implements Runnable {
    private static final Logger logger = Logger.getLogger(KnotConnection.class.getName());
    private static final int STREAM_INFO = 1, FRAME = 2, RECEIVED = 3, CONTINUE = 4, RESET = 6, PING = 8, CONNECT = 9;
    private static final int HEADER = 32, FRAME_SIZE = 1024;

    private final StandInServer server;
    private final Socket socket;
    private final int connectionID;
    private final Map<Long, OZFTwistedKnotStream> incoming = new HashMap<>();
    private final Map<Long, byte[]> outgoing = new HashMap<>();
    private final Map<Long, Long> outgoingChannel = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private OutputStream out;
    private Cipher encrypt;
    private Cipher decrypt;
    private Session session;
    private long nextStreamID = 0;

    KnotConnection(StandInServer server, Socket socket, int connectionID) {
        this.server = server;
        this.socket = socket;
        this.connectionID = connectionID;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();

            byte[] sealed = new byte[server.keyLength()];
            in.readFully(sealed);
            byte[] handshake = server.openHandshake(sealed);
            byte[] salt = new byte[16];
            byte[] clientKey = new byte[16];
            System.arraycopy(handshake, 16, salt, 0, 16);
            System.arraycopy(handshake, 32, clientKey, 0, 16);
            session = server.resume(salt);
            boolean resumed = session != null;
            if (!resumed) {
                session = server.newSession();
            }

            encrypt = Cipher.getInstance("AES/ECB/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clientKey, "AES"));
            decrypt = Cipher.getInstance("AES/ECB/NoPadding");
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session.salt, "AES"));

            ByteBuffer connect = header(CONNECT, HEADER, connectionID, 0, 0, 0);
            connect.putInt(12, resumed ? 1 : 0);
            connect.position(16);
            connect.put(session.salt);
            send(connect);

            byte[] first = new byte[16];
            while (true) {
                in.readFully(first);
                byte[] head = decrypt.update(first);
                int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                if (length < 16 || (length & 0xF) != 0 || length > HEADER + FRAME_SIZE) {
                    throw new IOException("invalid packet length " + length);
                }
                byte[] packet = new byte[length];
                System.arraycopy(head, 0, packet, 0, 16);
                if (length > 16) {
                    byte[] rest = new byte[length - 16];
                    in.readFully(rest);
                    System.arraycopy(decrypt.update(rest), 0, packet, 16, length - 16);
                }
                receive(ByteBuffer.wrap(packet));
            }
        } catch (IOException e) {
            logger.fine("connection " + connectionID + " closed: " + e.getMessage());
        } catch (Exception e) {
            logger.log(Level.WARNING, "connection " + connectionID + " failed", e);
        } finally {
            worker.shutdownNow();
        }
    }

    private void receive(ByteBuffer packet) throws IOException {
        int type = packet.getShort(0);
        int length = packet.limit();
        if (length > 16) {
            CRC32 crc = new CRC32();
            crc.update(packet.array(), 8, length - 8);
            if ((packet.getInt(4) & 0xFFFFFFFFL) != crc.getValue()) {
                throw new IOException("invalid checksum");
            }
        }
        if (type == PING) {
            send(header(PING, 16, 0, 0, 0, 0));
            return;
        }
        if (length < HEADER) {
            return;
        }
        long channel = packet.getInt(12) & 0xFFFFFFFFL;
        long streamID = packet.getInt(16) & 0xFFFFFFFFL;
        int param = packet.getInt(20);
        switch (type) {
            case STREAM_INFO: {
                long uniqueID = packet.getInt(24) & 0xFFFFFFFFL;
                incoming.put(key(channel, streamID), new OZFTwistedKnotStream(param, streamID, uniqueID, channel));
                send(header(CONTINUE, HEADER, channel, streamID, 0, 0));
                break;
            }
            case FRAME: {
                OZFTwistedKnotStream stream = incoming.get(key(channel, streamID));
                if (stream == null) {
                    break;
                }
                byte[] data = new byte[length - HEADER];
                packet.position(HEADER);
                packet.get(data);
                stream.fillFrame(data, param);
                send(header(RECEIVED, HEADER, channel, streamID, param, 0));
                if (stream.getStatus() == OZFTwistedKnotStream.OZFTwistedKnotStreamStatusComplete) {
                    incoming.remove(key(channel, streamID));
                    final byte[] payload = stream.toByteArray();
                    final long requestChannel = channel;
                    final long uniqueID = stream.getUniqueID();
                    worker.execute(() -> answer(requestChannel, uniqueID, payload));
                }
                break;
            }
            case CONTINUE:
                sendFrames(streamID);
                break;
            case RESET:
                incoming.remove(key(channel, streamID));
                break;
            default:
                // RECEIVED and anything unknown need no answer.
                break;
        }
    }

    private void answer(long channel, long uniqueID, byte[] payload) {
        byte[] reply;
        try {
            reply = server.handle(payload, session);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "request failed", e);
            return;
        }
        if (reply == null || reply.length == 0) {
            return;
        }
        long streamID;
        synchronized (outgoing) {
            streamID = nextStreamID++;
            outgoing.put(streamID, reply);
            outgoingChannel.put(streamID, channel);
        }
        try {
            send(header(STREAM_INFO, HEADER, channel, streamID, reply.length, uniqueID));
        } catch (IOException e) {
            logger.fine("reply not sent: " + e.getMessage());
        }
    }

    private void sendFrames(long streamID) throws IOException {
        byte[] data;
        long channel;
        synchronized (outgoing) {
            data = outgoing.remove(streamID);
            Long c = outgoingChannel.remove(streamID);
            channel = c == null ? 0 : c;
        }
        if (data == null) {
            return;
        }
        for (int i = 0; i * FRAME_SIZE < data.length; i++) {
            int size = Math.min(FRAME_SIZE, data.length - i * FRAME_SIZE);
            ByteBuffer frame = header(FRAME, HEADER + ((size + 15) & ~15), channel, streamID, i, 0);
            frame.position(HEADER);
            frame.put(data, i * FRAME_SIZE, size);
            send(frame);
        }
    }

    private static long key(long channel, long streamID) {
        return (channel << 32) | streamID;
    }

    private static ByteBuffer header(int type, int length, long sender, long streamID, long param, long param2) {
        ByteBuffer packet = ByteBuffer.allocate(length);
        packet.putShort(0, (short) type);
        packet.putShort(2, (short) length);
        if (length > 16) {
            packet.putInt(8, (int) sender);
            packet.putInt(16, (int) streamID);
            packet.putInt(20, (int) param);
            packet.putInt(24, (int) param2);
        }
        return packet;
    }

    private synchronized void send(ByteBuffer packet) throws IOException {
        byte[] bytes = packet.array();
        if (bytes.length > 16) {
            CRC32 crc = new CRC32();
            crc.update(bytes, 8, bytes.length - 8);
            packet.putInt(4, (int) crc.getValue());
        }
        try {
            out.write(encrypt.doFinal(bytes));
            out.flush();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
