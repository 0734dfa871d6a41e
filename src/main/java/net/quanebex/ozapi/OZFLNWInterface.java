/*
 * Encodes and decodes a function-call packet: a 16-bit packet ID, a 16-bit function ID, a 16-bit
 * error code, an item count and that many strings. The byte-array constructor reads the fields in
 * this order and setup writes them in the same order, so the layout lives in both places. A wrong
 * packet ID throws out of the constructor, and a read failure leaves the packet with function 0
 * and the System error code. A null or empty item list goes out as a zero count and comes back as
 * null.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFLNWInterface extends OZFTwistedKnotPacket {
    public static final int OZFLNWInterfaceID = 0x0901;
    public static final int OZFCargoCompanyForLNWInterfaceID = 0x0902;

    /**
     * Function IDs are carried in the 16-bit function field; the largest, 0xf006, still fits.
     */
    public static final int OZFLNWInterfaceFunctionIDSendMenuXML = 0x0201;
    public static final int OZFLNWInterfaceFunctionIDWriteContentXML = 0x0501;
    public static final int OZFLNWInterfaceFunctionIDReadContentXML = 0x0502;
    public static final int OZFLNWInterfaceFunctionIDReplyContentXML = 0x0503;
    public static final int OZFLNWInterfaceFunctionIDTicketSend = 0x0601;
    public static final int OZFLNWInterfaceFunctionIDProfileImageUpdate = 0x0701;
    public static final int OZFLNWInterfaceFunctionIDSMSAuthCodeRequest = 0x0301;
    public static final int OZFLNWInterfaceFunctionIDEmailAuthCodeRequest = 0x0302;
    public static final int OZFLNWInterfaceFunctionIDActivate = 0x0104;
    public static final int OZFLNWInterfaceFunctionIDModulePoint = 0x0401;
    public static final int OZFLNWInterfaceFunctionIDNotificationList = 0xf002;
    public static final int OZFLNWInterfaceFunctionIDQueryTableRead = 0xf001;
    public static final int OZFLNWInterfaceFunctionIDNotificationClear = 0xf003;
    public static final int OZFLNWInterfaceFunctionIDNotificationRemove = 0xf004;
    public static final int OZFLNWInterfaceFunctionIDNotificationSend = 0xf005;
    public static final int OZFLNWInterfaceFunctionIDNotificationPermit = 0xf006;

    /**
     * Error codes share the 16-bit error field; Undefined, 0xffff, is the largest value that field
     * can hold.
     */
    public static final int OZFLNWInterfaceErrorCodeNone = 0;
    public static final int OZFLNWInterfaceErrorCodeSignin = 0x0101;
    public static final int OZFLNWInterfaceErrorCodeSession = 0x0102;
    public static final int OZFLNWInterfaceErrorCodeFoundBlockWord = 0xff04;
    public static final int OZFLNWInterfaceErrorCodeNeedItem = 0xff03;
    public static final int OZFLNWInterfaceErrorCodeNeedQuery = 0xff02;
    public static final int OZFLNWInterfaceErrorCodeSystem = 0xff01;
    public static final int OZFLNWInterfaceErrorCodeAuthServerFail = 0x0302;
    public static final int OZFLNWInterfaceErrorCodeAuthConfig = 0x0301;
    public static final int OZFLNWInterfaceErrorCodeAuthOvercount = 0x0304;
    public static final int OZFLNWInterfaceErrorCodeAuthPhonenumber = 0x0303;
    public static final int OZFLNWInterfaceErrorCodeXMLTemplateFail = 0x0202;
    public static final int OZFLNWInterfaceErrorCodeXMLConfig = 0x0201;
    public static final int OZFLNWInterfaceErrorCodePointNotAdd = 0x0401;
    public static final int OZFLNWInterfaceErrorCodeAuthFail = 0x03ff;

    public static final int OZFLNWInterfaceErrorCodeUndefined = 0xffff;


    private static Logger logger = Logger.getLogger(OZFLNWInterface.class.getName());

    private int functionID = 0;
    /**
     * errorCode has no setter, so only a decoded packet can carry a non-zero error; a locally
     * built one sends 0.
     */
    private int errorCode = 0;
    private List<String> itemList = null;

    public OZFLNWInterface() {
        super();

        // Both fields start at 0, the value of OZFLNWInterfaceErrorCodeNone, so an unset function
        // ID is sent as 0.
        functionID = OZFLNWInterfaceErrorCodeNone;
        errorCode = OZFLNWInterfaceErrorCodeNone;
        itemList = null;
    }

    public OZFLNWInterface(byte[] encodedBytes) {
        super(encodedBytes);

        try {
            // This RuntimeException is not an IOException, so it escapes the catch below and the
            // constructor fails.
            if (getUInt16() != OZFLNWInterfaceID) {
                throw new RuntimeException("Invalid packet ID");
            }

            functionID = getUInt16();
            errorCode = getUInt16();

            long itemCount = getNumber();
            // Only a positive count builds a list: a count of 3 reads three strings, and a count
            // of 0 leaves itemList null.
            if (itemCount > 0) {
                itemList = new ArrayList<String>();
                for (int i = 0; i < itemCount; i++) {
                    String item = getString();
                    itemList.add(item);
                }
            }
            else {
                itemList = null;
            }
        } catch (IOException e) {
            logger.severe("Exception on LNWInterface constructor");
            logger.log(Level.SEVERE, e.getMessage(), e);
            // After a read failure the function is zeroed and the error is System. Items read
            // before the failure stay in the list.
            functionID = 0;
            errorCode = OZFLNWInterfaceErrorCodeSystem;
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


    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
    }

    public List<String> getItemList() {
        return itemList;
    }

    @Override
    protected boolean setup() {
        try {
            putUInt16(OZFLNWInterfaceID);
            putUInt16(functionID);
            putUInt16(errorCode);


            // The count written here matches the number of strings that follow, which is what the
            // decoder's loop relies on.
            if (itemList == null || itemList.size() <= 0) {
                putNumber(0);
            }
            else {
                int itemCount = itemList.size();
                putNumber(itemCount);
                for (String item : itemList) {
                    putString(item);
                }
            }
        } catch (IOException e) {
            logger.severe("Exception on LNWInterface setup");
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        return true;
    }
}
