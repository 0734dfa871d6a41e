/*
 * Encodes and decodes a data-service packet: a 16-bit packet ID, 16-bit function ID and error
 * code, then four strings in fixed order, namely service name, JSON data array, read query ID and
 * date field name. Unlike the other packet types here, every string is always present on the wire,
 * so setup writes an empty string for any null field. On a read failure the constructor drops all
 * four strings and sets the System error, so a partly read packet keeps none of its text.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFSpartanCCC extends OZFTwistedKnotPacket {
    public static final int OZFSpartanCCCID = 0x0CCC;

    public static final int OZFSpartanCCCFunctionIDUndefined = 0x0000;
    public static final int OZFSpartanCCCFunctionIDAdd = 0xF002;
    public static final int OZFSpartanCCCFunctionIDRead = 0xF003;

    /**
     * Error codes fill the 16-bit error field; Undefined, 0xFFFF, is its largest value.
     */
    public static final int OZFSpartanCCCErrorCodeNone = 0;
    public static final int OZFSpartanCCCErrorCodeDatabase = 1;
    public static final int OZFSpartanCCCErrorCodeDataArrayFail = 2;
    public static final int OZFSpartanCCCErrorCodeCreateFail = 3;
    public static final int OZFSpartanCCCErrorCodeQueryFail = 4;
    public static final int OZFSpartanCCCErrorCodeNotFoundQueryID = 5;
    public static final int OZFSpartanCCCErrorCodeNotMatchBindCount = 6;
    public static final int OZFSpartanCCCErrorCodeSystem = 0xFF01;
    public static final int OZFSpartanCCCErrorCodeUndefined = 0xFFFF;


    private static Logger logger = Logger.getLogger(OZFSpartanCCC.class.getName());

    private int functionID = 0;
    /**
     * errorCode has no setter; a packet built here sends 0 unless it came from the decoding
     * constructor.
     */
    private int errorCode = 0;
    private String serviceName = null;
    private String dataArrayJSON = null;
    private String readQueryID = null;
    private String dateFieldName = null;

    public OZFSpartanCCC() {
        super();

        // functionID starts at 0, the value shared by OZFSpartanCCCErrorCodeNone and
        // OZFSpartanCCCFunctionIDUndefined.
        functionID = OZFSpartanCCCErrorCodeNone;
        errorCode = OZFSpartanCCCErrorCodeNone;
        serviceName = null;
        dataArrayJSON = null;
        readQueryID = null;
        dateFieldName = null;
    }

    public OZFSpartanCCC(byte[] encodedBytes) {
        super(encodedBytes);

        try {
            // A wrong packet ID throws a RuntimeException that the IOException handler below lets
            // through.
            if (getUInt16() != OZFSpartanCCCID) {
                throw new RuntimeException("Invalid packet ID");
            }

            functionID = getUInt16();
            errorCode = getUInt16();
            serviceName = getString();
            dataArrayJSON = getString();
            readQueryID = getString();
            dateFieldName = getString();
        } catch (IOException e) {
            logger.severe("Exception on SpartanCCC constructor");
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Strings read before the failure are discarded and the error code is set.
            functionID = 0;
            errorCode = OZFSpartanCCCErrorCodeSystem;
            serviceName = null;
            dataArrayJSON = null;
            readQueryID = null;
            dateFieldName = null;
        }
    }

    public void setFunctionID(int functionID) {
        this.functionID = functionID;
    }

    public int getFunctinoID() {
        return functionID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setDateFieldName(String dateFieldName) {
        this.dateFieldName = dateFieldName;
    }

    public String getDateFieldName() {
        return dateFieldName;
    }

    public void setReadQueryID(String queryID) {
        this.readQueryID = queryID;
    }

    public String getReadQueryID() {
        return readQueryID;
    }

    /**
     * The JSON text is stored and sent as given; no parsing or checking happens here.
     */
    public void setDataArrayJSON(String jsonText)  {
        this.dataArrayJSON = jsonText;
    }

    public String getDataArrayJSON() { return dataArrayJSON; }

    @Override
    protected boolean setup() {
        try {
            putUInt16(OZFSpartanCCCID);
            putUInt16(functionID);
            putUInt16(errorCode);

            // Each null string is sent as an empty one so the decoder always finds four strings to
            // read.
            if (serviceName == null)
                putString("");
            else
                putString(serviceName);

            if (dataArrayJSON == null)
                putString("");
            else
                putString(dataArrayJSON);

            if (readQueryID == null)
                putString("");
            else
                putString(readQueryID);

            if (dateFieldName == null)
                putString("");
            else
                putString(dateFieldName);

        } catch (IOException e) {
            logger.severe("Exception on SpartanCCC setup");
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        return true;
    }
}
