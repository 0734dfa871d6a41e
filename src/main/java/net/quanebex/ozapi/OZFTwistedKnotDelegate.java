/*
 * Callback base for stream events whose every method defaults to doing nothing, except canReceive,
 * which by default accepts every incoming transfer.
 */
package net.quanebex.ozapi;

public abstract class OZFTwistedKnotDelegate {
    public void receiveStart(OZFTwistedKnotStream stream) {

    }
    public void receiveCompleted(OZFTwistedKnotStream stream) {

    }

    public boolean canReceive(long uniqueID, long from, int length) {
        return true;
    }

    public void sendStart(OZFTwistedKnotStream stream) {

    }

    public void sendCompleted(OZFTwistedKnotStream stream) {

    }

    public void notify(int status) {

    }
}
