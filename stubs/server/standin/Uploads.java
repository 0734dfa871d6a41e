/*
 * Stand-in server (see README): file uploads (OZFCargoCompany) into the files folder.
 */
package standin;

final class Uploads {
    private Uploads() {
    }

    static void register(StandInServer server) {
    }
}
