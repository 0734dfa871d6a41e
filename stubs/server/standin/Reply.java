/*
 * Stand-in server (see README): encodes the server's answers in the layouts of the app's own packet
 * classes, including the error codes that those classes can only decode.
 */
package standin;

import java.io.IOException;
import java.util.List;

import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotPacket;

final class Reply extends OZFTwistedKnotPacket {
    private interface Body {
        void write(Reply reply) throws IOException;
    }

    private final Body body;

    private Reply(Body body) {
        this.body = body;
    }

    @Override
    protected boolean setup() {
        try {
            body.write(this);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static byte[] lnw(int functionID, int errorCode, List<String> items) {
        return new Reply(r -> {
            r.putUInt16(OZFLNWInterface.OZFLNWInterfaceID);
            r.putUInt16(functionID);
            r.putUInt16(errorCode);
            r.putNumber(items.size());
            for (String item : items) {
                r.putString(item);
            }
        }).getPacket();
    }

    static byte[] dimension(String queryID, int errorCode, List<List<String>> rows) {
        return new Reply(r -> {
            r.putUInt16(OZFDimension.OZFDimensionID);
            r.putString(queryID == null ? "" : queryID);
            r.putUInt16(errorCode);
            r.putUInt16(0);
            int columns = rows.isEmpty() ? 0 : rows.get(0).size();
            r.putNumber(columns == 0 ? 0 : rows.size());
            r.putNumber(columns);
            for (List<String> row : rows) {
                for (String cell : row) {
                    r.putString(cell);
                }
            }
        }).getPacket();
    }
}
