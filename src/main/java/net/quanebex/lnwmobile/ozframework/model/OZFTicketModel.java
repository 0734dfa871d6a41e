/*
 * Sends a ticket to another user, addressed by nickname, and reports the outcome to delegates as
 * an error type. The request carries the nickname, info code and JSON message as its item list.
 * The reply is checked for staleness, for an error result and for a matching function ID before
 * success is reported. Exceptions thrown while building or sending the request are caught and
 * reported as Undefined.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import java.util.Arrays;

import net.quanebex.lnwmobile.ozframework.common.OZFTKInterface;
import net.quanebex.lnwmobile.ozframework.common.OZFTKReceiverProcessor;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.ozapi.OZFLNWInterface;
import net.quanebex.ozapi.OZFTwistedKnotStream;

public class OZFTicketModel extends OZFModel {
    private static final String TAG = OZFTicketModel.class.getName();

    private static final OZFTicketModel instance = new OZFTicketModel();
    private static final OZFTKInterface mNetwork = OZFTKInterface.sharedInstance();

    public static OZFTicketModel sharedInstance()
    {
        return instance;
    }

    /**
     * Only the nickname is checked: a null or empty one reports InvalidInput at once without
     * sending, while infoCode and messageForJson go out as given.
     */
    public void requestSendWithReceiverNicknameInfoCodeData(String receiverNickname, String infoCode, String messageForJson)
    {
        if(receiverNickname==null||receiverNickname.isEmpty())
        {
            notifySend(OZFModelErrorType.InvalidInput);
            return;
        }

        try {
            OZFLNWInterface request = new OZFLNWInterface();

            request.setFunctionID(OZFLNWInterface.OZFLNWInterfaceFunctionIDTicketSend);
            // The items go out in the order nickname, info code, message.
            request.setItemList(Arrays.asList(receiverNickname, infoCode, messageForJson));

            mNetwork.send(request, mNetwork.getUniqueID(), (long) 2305, new OZFTKInterface.OZFTKInterfaceDelegate() {
                @Override
                public void receiveCompleted(OZFTwistedKnotStream ozfTwistedKnotStream) {
                    // Uses checkSentUniqueID; a stale or timed-out reply is dropped without any
                    // delegate call.
                    if (!mNetwork.checkSentUniqueID(ozfTwistedKnotStream.getUniqueID())) {
                        Log.w(TAG, "REQUEST SEND :: Receiver Unique ID is Old Request or Timeout");
                        return;
                    }
                    if (OZFTKReceiverProcessor.isErrorOfTKReceiver(ozfTwistedKnotStream)) {
                        Log.w(TAG, "REQUEST USER SEND :: Receiver result error");
                        notifySend(OZFModelErrorType.Undefined);
                        return;
                    }

                    OZFLNWInterface request = (OZFLNWInterface) OZFTKReceiverProcessor.getResponseFromTKReceiver(ozfTwistedKnotStream);
                    // The reply must carry the same TicketSend function ID that was sent.
                    if (request.getFunctinoID() != OZFLNWInterface.OZFLNWInterfaceFunctionIDTicketSend) {
                        Log.w(TAG, "REQUEST SEND :: Receiver Function ID is NOT SAME");
                        notifySend(OZFModelErrorType.Undefined);
                        return;
                    }

                    notifySend(OZFModelErrorType.None);
                }
            });
        }catch (Exception e) {
            Log.w(TAG, "Network Request Error", e);
            notifySend(OZFModelErrorType.Undefined);
        }
    }



    @Override
    public void destroy() {

    }

    /**
     * Calls every registered delegate that implements OZFTicketModelDelegate and logs and skips
     * the others.
     */
    private void notifySend(OZFModelErrorType errorType) {
        for (OZFModelDelegate object : getDelegates()) {
            if (!(object instanceof OZFTicketModelDelegate)) {
                Log.w(TAG, "Wrong Delegate");
                continue;
            }
            ((OZFTicketModelDelegate) object).ticketModelDidReceiveSendWithErrorType(this, errorType);
        }
    }
}
