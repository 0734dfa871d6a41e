/*
 * Stand-in server (see README): one request as a handler sees it: its arguments, the session of the
 * connection it came on, and the server.
 */
package standin;

import java.util.List;

public final class Call {
    /** Refuses a request with an error code of its packet. */
    public static final class Refusal extends Exception {
        final int code;

        public Refusal(int code) {
            super("error " + code);
            this.code = code;
        }
    }

    /** What a named query or an LNWInterface function does. */
    public interface Handler<T> {
        T run(Call call) throws Refusal;
    }

    public final StandInServer server;
    public final Session session;
    public final List<String> args;

    Call(StandInServer server, Session session, List<String> args) {
        this.server = server;
        this.session = session;
        this.args = args;
    }

    public Store store() {
        return server.store();
    }

    /** Argument i, or "" when the request has fewer. */
    public String arg(int i) {
        return i < args.size() ? args.get(i) : "";
    }

    public int intArg(int i) throws Refusal {
        try {
            return Integer.parseInt(arg(i).trim());
        } catch (NumberFormatException e) {
            throw new Refusal(253);
        }
    }

    /** The signed-in user of this connection, or a refusal with the given code. */
    public int user(int refusal) throws Refusal {
        if (session.userSeq == null) {
            throw new Refusal(refusal);
        }
        return session.userSeq;
    }

    /** The signed-in user, or 0 for none. */
    public int userOrNone() {
        return session.userSeq == null ? 0 : session.userSeq;
    }
}
