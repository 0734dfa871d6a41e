/*
 * Stand-in server (see README): a client's session, kept by the salt the client brings back when it
 * connects again.
 */
package standin;

public final class Session {
    final byte[] salt;
    volatile Integer userSeq;

    Session(byte[] salt) {
        this.salt = salt;
    }
}
