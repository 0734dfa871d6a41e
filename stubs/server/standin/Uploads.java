/*
 * Stand-in server (see README): file uploads (OZFCargoCompany) into the files folder. An upload
 * request (UR) makes a row in files and is answered with the position to send from (UP); each block
 * (TR) is written there and answered with the next position, or, once every byte is in, with the
 * stored file (RE) whose path the app then links as IMAGE_URL + FILE_LINK + path.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import net.quanebex.ozapi.OZFCargoCompany;

final class Uploads {
    /** The most the app sends in one block. */
    private static final int BLOCK = 10240;
    private static final long MAX_SIZE = 20L * 1024 * 1024;

    private Uploads() {
    }

    static void register(StandInServer server) {
        server.packets.put((int) OZFCargoCompany.OZFCargoCompanyID, (payload, session) -> {
            OZFCargoCompany request = new OZFCargoCompany(payload);
            try {
                if (request.getFunctionID() == OZFCargoCompany.OZFCargoCompanyFunctionIDUploadRequest) {
                    return begin(server.store(), request);
                }
                if (request.getFunctionID() == OZFCargoCompany.OZFCargoCompanyFunctionIDTransfer) {
                    return transfer(server, request);
                }
                return refusal(request, OZFCargoCompany.OZFCargoCompanyErrorCodeValue);
            } catch (IOException e) {
                return refusal(request, OZFCargoCompany.OZFCargoCompanyErrorCodeApply);
            }
        });
    }

    private static byte[] begin(Store store, OZFCargoCompany request) {
        String name = request.getFileName() == null ? "" : request.getFileName().trim();
        if (name.isEmpty() || request.getFileSize() < 0 || request.getFileSize() > MAX_SIZE) {
            return refusal(request, OZFCargoCompany.OZFCargoCompanyErrorCodeValue);
        }
        int seq = store.insert("INSERT INTO files (name, size) VALUES (?, ?)", name, request.getFileSize());
        // The stored name keeps the file's own name where it is plain, after the sequence that makes it unique.
        store.update("UPDATE files SET path = ? WHERE file_seq = ?", seq + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"), seq);
        return position(seq, 0);
    }

    private static byte[] transfer(StandInServer server, OZFCargoCompany request) throws IOException {
        Store store = server.store();
        List<String> file = store.row("SELECT size, path, received FROM files WHERE file_seq = ?", request.getFileSeq());
        byte[] content = request.getContent() == null ? new byte[0] : request.getContent();
        if (file == null) {
            return refusal(request, OZFCargoCompany.OZFCargoCompanyErrorCodeValue);
        }
        long size = Long.parseLong(file.get(0));
        long received = Long.parseLong(file.get(2));
        if (request.getPosition() != received) {
            // Not where the file stands: the app sends again from the position it is given.
            return position(request.getFileSeq(), received);
        }
        if (content.length > BLOCK || received + content.length > size || (content.length == 0 && received < size)) {
            return refusal(request, OZFCargoCompany.OZFCargoCompanyErrorCodeValue);
        }
        File stored = new File(server.filesDir(), file.get(1));
        try (RandomAccessFile out = new RandomAccessFile(stored, "rw")) {
            out.seek(received);
            out.write(content);
        }
        received += content.length;
        store.update("UPDATE files SET received = ? WHERE file_seq = ?", received, request.getFileSeq());
        if (received < size) {
            return position(request.getFileSeq(), received);
        }

        byte[] bytes = Files.readAllBytes(stored.toPath());
        String mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(file.get(1));
        }
        mime = mime == null ? "application/octet-stream" : mime;
        store.update("UPDATE files SET mime = ? WHERE file_seq = ?", mime, request.getFileSeq());
        OZFCargoCompany result = new OZFCargoCompany();
        result.setFunctionID(OZFCargoCompany.OZFCargoCompanyFunctionIDResult);
        result.setFileSeq(request.getFileSeq());
        result.setFileName(file.get(1));
        result.setFileSize(size);
        result.setMimeType(mime);
        // The stand-in keeps every file, so none expires (0).
        result.setExpireTimestamp(0);
        result.setMD5(hex("MD5", bytes));
        result.setSHA256(hex("SHA-256", bytes));
        return result.getPacket();
    }

    private static byte[] position(long fileSeq, long position) {
        OZFCargoCompany reply = new OZFCargoCompany();
        reply.setFunctionID(OZFCargoCompany.OZFCargoCompanyFunctionIDUpload);
        reply.setFileSeq(fileSeq);
        reply.setPosition(position);
        return reply.getPacket();
    }

    /** An error answer, in the layout of UP: the app only looks at the error code. */
    private static byte[] refusal(OZFCargoCompany request, int errorCode) {
        OZFCargoCompany reply = new OZFCargoCompany();
        reply.setFunctionID(OZFCargoCompany.OZFCargoCompanyFunctionIDUpload);
        reply.setErrorCode(errorCode);
        reply.setFileSeq(request.getFileSeq());
        return reply.getPacket();
    }

    /** The hex digest of bytes. */
    static String hex(String algorithm, byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
