/*
 * Decodes a packet that carries a server address. Its layout is a 16-bit packet ID, function and
 * error code, then a string when the function is RedirectServer. Decoding happens in the payload
 * constructor; setup puts no fields and returns false.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFChain extends OZFTwistedKnotPacket {
    public static final int OZFChainID = 0x0001;
    public static final int OZFChainFunctionIDRedirectServer = 0;
    public static final int OZFChainErrorCodeNone = 0;
    public static final int OZFChainErrorCodeGeneral = 1;
    public static final int OZFChainErrorCodeInvalidFunctionID = 2;
    public static final int OZFChainErrorCodeInvalidValue = 3;
    public static final int OZFChainErrorCodeNotFound = 4;

    private static Logger logger = Logger.getLogger(OZFChain.class.getName());
    private int functionID;
    private int errorCode;
    private String serverAddress;

    public int getFunctionID() {
        return functionID;
    }

    public void setFunctionID(int value) {
        // Keeps only the low 16 bits to match the 16-bit wire field, so 0x10002 becomes 2.
        functionID = value & 0xFFFF;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        errorCode = value & 0xFFFF;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public OZFChain(byte[] payload) {
        super(payload);
        try {
            // A wrong packet ID raises a RuntimeException, which the IOException handler below
            // lets through.
            if (getUInt16() != OZFChain.OZFChainID)
                throw new RuntimeException("Invalid packet ID.");

            functionID = getUInt16();
            errorCode = getUInt16();

            // Any other function has its received error code replaced by InvalidFunctionID, and
            // serverAddress stays null.
            if (functionID == OZFChainFunctionIDRedirectServer)
                serverAddress = getString();
            else
                errorCode = OZFChainErrorCodeInvalidFunctionID;
        } catch (IOException e1) {
            logger.severe("Exception on Chain constructor");
            logger.log(Level.SEVERE, e1.getMessage(), e1);
            // After a failed read the function is 0 and the error is General, and
            // serverAddress may stay null.
            functionID = 0;
            errorCode = OZFChainErrorCodeGeneral;
        }
    }

    /**
     * Defaults to RedirectServer with no error. serverAddress stays null, since only the payload
     * constructor assigns it.
     */
    public OZFChain() {
        super();
        functionID = OZFChainFunctionIDRedirectServer;
        errorCode = OZFChainErrorCodeNone;
    }

    @Override
    protected boolean setup() {
        return false;
    }
}
