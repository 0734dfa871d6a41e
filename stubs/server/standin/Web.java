/*
 * Stand-in server (see README): what the app fetches over HTTP: images and uploaded files, the static map, the place lookup, view counts, event and poll pages, shared-link pages and the push polling of PinocchioService.
 */
package standin;

final class Web {
    private Web() {
    }

    static void register(StandInServer server) {
    }
}
