/*
 * Listener callbacks for the web image model: its notifyImage calls the data callback with None
 * once a file path is ready, otherwise with an error type.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

public interface OZFWebImageModelDelegate extends OZFModelDelegate {
    void webImageModelDidReceiveDataOfImageURLWithErrorType(
            OZFWebImageModel webImageModel, String imageURL, OZFModelErrorType errorType);
    void webImageModelDidReceiveStatusOfImageURLWithErrorType(
            OZFWebImageModel webImageModel, String imageURL, OZFModelErrorType errorType);
}
