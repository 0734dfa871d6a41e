/*
 * Encodes and decodes a query-result packet: a packet ID, a query ID string, a 16-bit error code,
 * 16-bit flags, a row count, a column count, then the table cells row by row as strings. The
 * byte-array constructor reads these fields in that order through the base class readers, and
 * setup writes them in the same order through the matching writers, so the two must change
 * together. A wrong ID throws from the constructor, while a read failure leaves a partly built
 * packet marked with the insufficient-data error. An empty or null table travels as zero rows and
 * zero columns and decodes back to null.
 */
package net.quanebex.ozapi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OZFDimension extends OZFTwistedKnotPacket {
    public static final short OZFDimensionID = 0x0404;

    /**
     * Error codes fill the 16-bit error field; each value here fits in 16 bits, the largest being
     * 4163.
     */
    public static final int OZFDimensionErrorCodeNone = 0;
    public static final int OZFDimensionErrorCodeGeneralError = 255;
    public static final int OZFDimensionErrorCodeNotImplemented = 254;
    public static final int OZFDimensionErrorCodeInvalidRequest = 253;
    public static final int OZFDimensionErrorCodeConnManyConn = 257;
    public static final int OZFDimensionErrorCodeConnInvalidConn = 258;
    public static final int OZFDimensionErrorCodeConnAuthFail = 259;
    public static final int OZFDimensionErrorCodeConnConnected = 0x0111;
    public static final int OZFDimensionErrorCodeConnLogined = 0x0112;
    public static final int OZFDimensionErrorCodeConnLogout = 0x0113;
    public static final int OZFDimensionErrorCodeConnDisconnected = 0x0114;
    public static final int OZFDimensionErrorCodePermissionDenied = 513;
    public static final int OZFDimensionErrorCodePermissionNotLogin = 514;
    public static final int OZFDimensionErrorCodeUserNotExist = 289;
    public static final int OZFDimensionErrorCodeUserHaveSession = 290;
    public static final int OZFDimensionErrorCodeUserNoSession = 291;
    public static final int OZFDimensionErrorCodeProtocolError = 31;
    public static final int OZFDimensionErrorCodeProtocolNotImplemented = 30;
    public static final int OZFDimensionErrorCodeProtocolNoHeader = 16;
    public static final int OZFDimensionErrorCodeProtocolInvalidFirst = 17;
    public static final int OZFDimensionErrorCodeProtocolInvalidFlag = 18;
    public static final int OZFDimensionErrorCodeProtocolInvalidCommand = 19;
    public static final int OZFDimensionErrorCodeProtocolIncorrectLength = 20;
    public static final int OZFDimensionErrorCodeProtocolTooShortPacket = 22;
    public static final int OZFDimensionErrorCodeProtocolTooLongPacket = 23;
    public static final int OZFDimensionErrorCodeProtocolInsufficientData = 24;
    public static final int OZFDimensionErrorCodeProtocolTooLongData = 25;
    public static final int OZFDimensionErrorCodeProtocolNoPermission = 26;
    public static final int OZFDimensionErrorCodeDbError = 4097;
    public static final int OZFDimensionErrorCodeDbWrongQuery = 4099;
    public static final int OZFDimensionErrorCodeDbConnectionFailed = 4098;
    public static final int OZFDimensionErrorCodeDbWrongArguments = 4100;
    public static final int OZFDimensionErrorCodeDbExecutionFailed = 4102;
    public static final int OZFDimensionErrorCodeDbNotInTransaction = 4103;
    public static final int OZFDimensionErrorCodeDbAlreadyInTransaction = 4104;
    public static final int OZFDimensionErrorCodeDbNoSharedSession = 4105;
    public static final int OZFDimensionErrorCodeDbNoLockableSession = 4106;
    public static final int OZFDimensionErrorCodeDbErrInSession = 4107;
    public static final int OZFDimensionErrorCodeDbBind = 4115;
    public static final int OZFDimensionErrorCodeDbQuerySetting = 4113;
    public static final int OZFDimensionErrorCodeDbPrepare = 4114;
    public static final int OZFDimensionErrorCodeDbDefine = 4116;
    public static final int OZFDimensionErrorCodeDbExecute = 4117;
    public static final int OZFDimensionErrorCodeDbFetch = 4118;
    public static final int OZFDimensionErrorCodeDbProcedure = 4119;
    public static final int OZFDimensionErrorCodeDbDataUniqueConstraint = 4145;
    public static final int OZFDimensionErrorCodeDbDataTooLarge = 4146;
    public static final int OZFDimensionErrorCodeDbNoAffectedRow = 4147;
    public static final int OZFDimensionErrorCodeDbNoDataFound = 4148;
    public static final int OZFDimensionErrorCodeDbTableAlreadyLock = 4161;
    public static final int OZFDimensionErrorCodeDbTableOtherLocked = 4162;
    public static final int OZFDimensionErrorCodeDbTableInvalidLock = 4163;

    private static Logger logger = Logger.getLogger(OZFDimension.class.getName());

    /**
     * Only the decoding constructor assigns errorCode and flags; with no setter, a packet built
     * with the no-argument constructor always sends 0 for both.
     */
    private int errorCode = 0;
    private int flags = 0;
    private String queryID = null;
    /**
     * Row-major: each inner list is one row of cell strings, and null and an empty list both mean
     * no data.
     */
    private List<List<String>> table = null;

    public OZFDimension() {
        super();
    }

    public OZFDimension(byte[] encodedBytes) {
        super(encodedBytes);

        try {
            // The ID check throws a RuntimeException, which the IOException handler below does not
            // catch, so a packet of another type fails construction outright.
            if (getUInt16() != OZFDimensionID) {
                throw new RuntimeException("Invalid packet ID.");
            }

            queryID = getString();
            errorCode = getUInt16();
            flags = getUInt16();

            long rowCount = getNumber();
            long colCount = getNumber();
            // Both counts must be positive to build a table; the decoder then reads exactly
            // rowCount times colCount strings, so 2 rows by 3 columns reads 6 cells, 3 per row.
            if (rowCount > 0 && colCount > 0) {
                table = new ArrayList<List<String>>();
                for (int i = 0; i < rowCount; i++) {
                    List<String> row = new ArrayList<String>();
                    for (int j = 0; j < colCount; j++) {
                        String value = getString();
                        row.add(value);
                    }
                    table.add(row);
                }
            }
            else {
                table = null;
            }

        } catch (IOException e) {
            logger.severe("Exception on Dimension constructor");
            logger.log(Level.SEVERE, e.getMessage(), e);
            // On a short read the query ID is cleared so setup refuses to re-encode this packet;
            // rows completed before the failure stay in table.
            queryID = null;
            errorCode = OZFDimensionErrorCodeProtocolInsufficientData;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The query ID must encode to exactly 14 UTF-8 bytes: 14 ASCII characters pass, while 13 ASCII
     * characters plus one two-byte character (15 bytes) are rejected; a null argument fails with a
     * NullPointerException from getBytes.
     */
    public void setQueryID(String queryID) throws RuntimeException {
        try {
            if (queryID.getBytes("UTF-8").length != 14)
                throw new RuntimeException("Query ID is always 14 bytes.");

            this.queryID = queryID;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("this system can't support UTF-8");
        }
    }

    public String getQueryID() {
        return queryID;
    }


    public void setTable(List<List<String>> table) {
        this.table = table;
    }

    public List<List<String>> getTable() {
        return table;
    }

    @Override
    protected boolean setup() {
        // Without a query ID nothing is written and false is returned, which is also the state a
        // failed decode leaves behind.
        if (queryID == null) {
            return false;
        }

        try {
            putUInt16(OZFDimensionID);
            putString(queryID);
            putUInt16(errorCode);
            putUInt16(flags);

            // Null and empty tables both encode as counts 0 and 0, which the decoder turns back
            // into a null table.
            if (table == null || table.size() <= 0) {
                putNumber(0);
                putNumber(0);
            }
            else {
                int rowCount = table.size();
                // The column count comes from the first row only, and every cell of every row is
                // then written; since the decoder reads rowCount times colCount cells, each row
                // must have as many cells as the first for the stream to line up.
                int colCount = table.get(0).size();

                putNumber(rowCount);
                putNumber(colCount);

                for (List<String> row : table) {
                    for (String col : row) {
                        putString(col);
                    }
                }
            }
        } catch (IOException e) {
            logger.severe("Exception on Dimension setup");
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        return true;
    }
}
