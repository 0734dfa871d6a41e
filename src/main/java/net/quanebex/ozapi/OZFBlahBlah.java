/*
 * Encodes and decodes one packet kind carried on OZFTwistedKnotPacket. Its layout is a 16-bit
 * packet ID, a 16-bit function, a 16-bit error code, then a count and that many strings. The
 * payload constructor reads these in that order through the base class getters. setup writes them
 * with the matching put calls in the same order, taking the values set through the setters or the
 * no-argument constructor.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFBlahBlah extends OZFTwistedKnotPacket {
    // BlahBlah(2B) + function(2B) + error code(2B) + arg count + args
    public static final int OZFBlahBlahID = 0x5454;

    public static final int OZFBlahBlahFunctionIDAuth = 1;
    public static final int OZFBlahBlahFunctionIDQuit = 2;
    public static final int OZFBlahBlahFunctionIDStat = 3;
    public static final int OZFBlahBlahFunctionIDMessage = 4;
    public static final int OZFBlahBlahFunctionIDGroupJoin = 5;
    public static final int OZFBlahBlahFunctionIDGroupInvite = 6;
    public static final int OZFBlahBlahFunctionIDGroupExit = 7;
    public static final int OZFBlahBlahFunctionIDFileShare = 8;

    public static final int OZFBlahBlahErrorCodeNone = 0;
    public static final int OZFBlahBlahErrorCodeGeneral = 1;

    private static Logger logger = Logger.getLogger(OZFBlahBlah.class.getName());
    private int functionID;
    private int errorCode;
    private List<String> args;

    public int getFunctionID() {
        return functionID;
    }

    public void setFunctionID(int value) {
        functionID = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        errorCode = value;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> value) {
        args = value;
    }

    public OZFBlahBlah(byte[] payload) {
        super(payload);
        try {
            // A wrong packet ID raises a RuntimeException that the IOException handler below does
            // not catch, so it reaches the caller.
            if (getUInt16() != OZFBlahBlah.OZFBlahBlahID)
                throw new RuntimeException("Invalid packet ID.");

            functionID = getUInt16();
            errorCode = getUInt16();

            // A count of zero or a negative count skips the loop and yields an empty list.
            long argsCount = getNumber();
            List<String> array = new ArrayList<String>();
            for (long i = 0; i < argsCount; ++i) {
                String arg = getString();
                array.add(arg);
            }
            // The list is stored only after every string is read. After a failed read, args stays
            // null while functionID becomes 0 and errorCode becomes General.
            args = array;
        } catch (IOException e1) {
            logger.severe("Exception on BlahBlah constructor");
            logger.log(Level.SEVERE, e1.getMessage(), e1);
            functionID = 0;
            errorCode = OZFBlahBlahErrorCodeGeneral;
        }
    }

    public OZFBlahBlah() {
        super();
        functionID = 0;
        errorCode = OZFBlahBlahErrorCodeNone;
        args = null;
    }

    @Override
    protected boolean setup () {
        try {
            putUInt16(OZFBlahBlah.OZFBlahBlahID);
            putUInt16(functionID);
            putUInt16(errorCode);

            // Null and empty args are both written as a count of 0, which the payload constructor
            // decodes as an empty list.
            if (args != null && args.size() > 0) {
                putNumber(args.size());
                for (String arg : args) {
                    putString(arg);
                }
            } else {
                putNumber(0);
            }
            return true;
        } catch (IOException e1) {
            logger.severe("Exception on BlahBlah setup");
            logger.log(Level.SEVERE, e1.getMessage(), e1);
        }
        // Reached only when a put call throws IOException, and the caller then gets false.
        return false;
    }
 }
