/*
 * Encodes and decodes a user-account packet whose body after the packet ID, function ID and error
 * code depends on the function. Sign-in carries identifier, password and a one-byte nickname flag;
 * a user-info request carries a 32-bit client ID; user-info carries client ID, user sequence,
 * identifier, nickname, name, a one-byte mobile flag, language code, country code and image path.
 * Any other function ID, such as sign-out or response, carries the header alone. The byte-array
 * constructor and setup switch on the same function ID and must list fields in identical order for
 * each case.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFMinions extends OZFTwistedKnotPacket {
    public static final int OZFMinionsID = 0x5353;

    public static final int OZFMinionsFunctionIDSignIn = 1;
    public static final int OZFMinionsFunctionIDSignOut = 2;
    public static final int OZFMinionsFunctionIDRequestUserInfo = 3;
    public static final int OZFMinionsFunctionIDResponse = 4;
    public static final int OZFMinionsFunctionIDUserInfo = 5;

    public static final int OZFMinionsErrorCodeNone = 0;
    public static final int OZFMinionsErrorCodeGeneral = 1;
    public static final int OZFMinionsErrorCodeInvalidFunctionID = 2;
    public static final int OZFMinionsErrorCodeInvalidValue = 3;
    public static final int OZFMinionsErrorCodeNotFound = 4;
    public static final int OZFMinionsErrorCodeMethodNotAllowed = 5;

    private static Logger logger = Logger.getLogger(OZFMinions.class.getName());

    private int functionID = 0;
    private int errorCode = 0;

    private long clientID;
    private long userSeq;
    private String identifier;
    private String userNickname;
    private String userName;
    private boolean mobileOnly;
    private String userLanguageCode;
    private String userCountryCode;
    private String profileImagePath;
    private String password;
    /**
     * useNickname is the only field here with an explicit default; in sign-in packets it is sent
     * as one byte, 1 for true and 0 for false.
     */
    private boolean useNickname = false;

    public int getFunctionID() { return functionID; }

    /**
     * Setters for wire integers mask to the field width, so setFunctionID(0x12345) stores 0x2345
     * and setClientID(-1) stores 4294967295.
     */
    public void setFunctionID(int value) { functionID = value & 0xFFFF; }

    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int value) { errorCode = value & 0xFFFF; }

    public long getClientID() { return clientID; }

    public void setClientID(long value) { clientID = value & 0xFFFFFFFFl; }

    public String getIdentifier() { return identifier; }

    public void setIdentifier(String value) { identifier = value; }

    public String getPassword() { return password; }

    public void setPassword(String value) { password = value; }

    public boolean getUseNickname() { return useNickname; }

    public void setUseNickname(boolean value) { useNickname = value; }

    public long getUserSeq() { return userSeq; }

    public void setUserSeq(long value) { userSeq = value & 0xFFFFFFFFl; }

    public String getUserName() { return userName; }

    public void setUserName(String value) { userName = value; }

    public String getUserNickname() { return userNickname; }

    public void setUserNickname(String value) { userNickname = value; }

    public boolean isMobileOnly() { return mobileOnly; }

    public void setMobileOnly(boolean value) { mobileOnly = value; }

    public String getUserLanguageCode() { return userLanguageCode; }

    public void setUserLanguageCode(String value) { userLanguageCode = value; }

    public String getUserCountryCode() { return userCountryCode; }

    public void setUserCountryCode(String value) { userCountryCode = value; }

    public String getProfileImagePath() { return profileImagePath; }

    public void setProfileImagePath(String value) { profileImagePath = value; }

    public OZFMinions() {
        super();

        functionID = 0;
        // A new packet starts with function 0, which matches no case in setup, so only the header
        // is written until setFunctionID is called.
        errorCode = OZFMinionsErrorCodeNone;
    }

    public OZFMinions(byte[] encodedBytes) {
        super(encodedBytes);

        try {
            // A wrong packet ID throws a RuntimeException, which the IOException handler does not
            // catch.
            if (getUInt16() != OZFMinionsID) {
                throw new RuntimeException("Invalid packet ID.");
            }

            functionID = getUInt16();
            errorCode = getUInt16();

            // Only three functions read a body; for sign-out, response or an unknown ID the fields
            // after the header stay at their defaults.
            switch (functionID) {
                case OZFMinionsFunctionIDRequestUserInfo:
                    clientID = getUInt32();
                    break;

                case OZFMinionsFunctionIDSignIn:
                    identifier = getString();
                    password = getString();
                    // Any non-zero byte decodes as true, not only 1.
                    useNickname = (getUInt8() != 0);
                    break;

                case OZFMinionsFunctionIDUserInfo:
                    clientID = getUInt32();
                    userSeq = getNumber();
                    identifier = getString();
                    userNickname = getString();
                    userName = getString();
                    mobileOnly = (getUInt8() != 0 ? true : false);
                    userLanguageCode = getString();
                    userCountryCode = getString();
                    profileImagePath = getString();
                    break;
            }

        } catch (IOException e) {
            logger.severe("Exception on Minions constructor");
            logger.log(Level.SEVERE, e.getMessage(), e);
            // Fields read before the failure are kept; the function is reset and the error is General.
            functionID = 0;
            errorCode = OZFMinionsErrorCodeGeneral;
        }
    }

    @Override
    protected boolean setup() {
        try {
            putUInt16(OZFMinionsID);
            putUInt16(functionID);
            putUInt16(errorCode);

            switch (functionID) {
                case OZFMinionsFunctionIDSignIn:
                    // Sign-in needs a non-empty identifier and password; otherwise setup returns
                    // false after the header has been written and before any body field.
                    if (identifier == null || identifier.length() == 0 || password == null || password.length() == 0)
                        return false;
                    putString(identifier);
                    putString(password);
                    putUInt8(useNickname ? 1 : 0);
                    break;

                case OZFMinionsFunctionIDRequestUserInfo:
                    // If no client ID was set or decoded, 0 is sent.
                    putUInt32(clientID);
                    break;

                case OZFMinionsFunctionIDUserInfo:
                    putUInt32(clientID);
                    putNumber(userSeq);
                    putString(identifier);
                    putString(userNickname);
                    putString(userName);
                    putUInt8(mobileOnly ? 1 : 0);
                    putString(userLanguageCode);
                    putString(userCountryCode);
                    putString(profileImagePath);
                    break;
            }
        } catch (IOException e) {
            logger.severe("Exception on Minions setup");
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        return true;
    }
}
