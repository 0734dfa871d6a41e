/*
 * Stand-in server (see README): schedules, tickets (LNWInterface 0x0601), partner events (SCT007) and notifications (LNWInterface 0xF002-0xF005).
 */
package standin;

final class Personal {
    private Personal() {
    }

    static void register(StandInServer server) {
    }
}
