/*
 * Decodes a received stream into one of four response types, chosen by the service ID in its first
 * two bytes. It also derives an error flag and a status message from the response's error code.
 * All methods are static, and isErrorOfTKReceiver and getMessageFromTKReceiver each parse the
 * stream again through getResponseFromTKReceiver.
 */
package net.quanebex.lnwmobile.ozframework.common;

import android.util.Log;

import net.quanebex.ozapi.OZFCargoCompany;
import net.quanebex.ozapi.OZFDimension;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFMinions;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFTKReceiverProcessor {
    private static final String TAG = OZFTKReceiverProcessor.class.getSimpleName();

    /**
     * Reads the first two bytes as a big-endian unsigned 16-bit value: bytes 0x01 and 0x2A give
     * 0x012A, which is 298. Streams shorter than two bytes, or a failed read, throw
     * RuntimeException.
     */
    public static int getServiceIDFromTKReceiver(OZFTwistedKnotStream receiver) {
        if (receiver.getLength() < 2) {
            throw new RuntimeException("Invalid packet length");
        }
        byte uint8Array[] = new byte[2];
        if (receiver.getBytes(uint8Array, 0, 2) == false) {
            throw new RuntimeException("Invalid packet ID");
        }
        int serviceID = 0x0000;
        // Masking with 0xFF stops Java's sign extension, so a byte 0x80 counts as 128, not -128.
        serviceID |= (uint8Array[0] & 0xFF) << 8;
        serviceID |= uint8Array[1] & 0xFF;
        return serviceID;
    }

    public static Object getResponseFromTKReceiver(OZFTwistedKnotStream receiver) {
        int serviceID = getServiceIDFromTKReceiver(receiver);
        Log.i(TAG,"getResponseFromTKReceiver UniqueID="+receiver.getUniqueID());
        switch (serviceID) {
            case OZFLNWInterface.OZFLNWInterfaceID:
                // The whole stream, including the two ID bytes, is handed to the response type's
                // constructor.
                return new OZFLNWInterface(receiver.toByteArray());
            case OZFDimension.OZFDimensionID:
                return new OZFDimension(receiver.toByteArray());
            case OZFCargoCompany.OZFCargoCompanyID:
                return new OZFCargoCompany(receiver.toByteArray());
            case OZFMinions.OZFMinionsID:
                return new OZFMinions(receiver.toByteArray());
        }

        // Unknown service IDs give null rather than an exception.
        return null;
    }

    public static boolean isErrorOfTKReceiver(OZFTwistedKnotStream receiver) {
        Object obj = getResponseFromTKReceiver(receiver);
        // A stream with an unknown service ID counts as an error.
        if(obj == null) return true;
        if(obj instanceof OZFLNWInterface) {
            OZFLNWInterface response = (OZFLNWInterface)obj;
            boolean isError = response.getErrorCode() != 0;
            if(isError) Log.w(TAG,"LNWInterface Error :: Code " + response.getErrorCode());
            return (isError);
        }
        else if(obj instanceof OZFDimension) {
            OZFDimension response = (OZFDimension)obj;
            boolean isError = response.getErrorCode() != 0;
            Log.w(TAG, "Dimension Error :: Code " + response.getErrorCode());
            return (isError);
        }
        else if(obj instanceof OZFCargoCompany) {
            OZFCargoCompany response = (OZFCargoCompany)obj;
            boolean isError = response.getErrorCode() != 0;
            Log.w(TAG, "CargoCompany Error :: Code " + response.getErrorCode());
            return (isError);
        }
        else if(obj instanceof OZFMinions) {
            OZFMinions response = (OZFMinions)obj;
            boolean isError = response.getErrorCode() != 0;
            Log.w(TAG, "Minions Error :: Code " + response.getErrorCode());
            return (isError);
        }
        return true;
    }

    /**
     * Returns null for an unknown service ID; otherwise a fixed Failed or Completed text chosen by
     * whether the error code is nonzero. Cargo company responses are reported as file uploads.
     */
    public static String getMessageFromTKReceiver(OZFTwistedKnotStream receiver) {
        Object obj = getResponseFromTKReceiver(receiver);
        if(obj == null) return null;
        String message = null;
        if(obj instanceof OZFLNWInterface) {
            OZFLNWInterface response = (OZFLNWInterface)obj;
            message = response.getErrorCode() != 0 ? "LNWInterface Failed" : "LNWInterface Completed";
        }
        else if(obj instanceof OZFDimension) {
            OZFDimension response = (OZFDimension)obj;
            message = response.getErrorCode() != 0 ? "Dimension Failed" : "Dimension Completed";
        }
        else if(obj instanceof OZFCargoCompany) {
            OZFCargoCompany response = (OZFCargoCompany)obj;
            message = response.getErrorCode() != 0 ? "File Upload Failed" : "File Upload Completed";
        }
        else if(obj instanceof OZFMinions) {
            OZFMinions response = (OZFMinions) obj;
            message = response.getErrorCode() != 0 ? "Minions Faild" : "Minions Complated";
        }
        return message;
    }
}
