/*
 * Stand-in server (see README): boards of posts (the six board types), posting through LNWInterface 0x0501-0x0503, comments, bookmarks, search and the gallery.
 */
package standin;

final class Boards {
    private Boards() {
    }

    static void register(StandInServer server) {
    }
}
