/*
 * Callback through which OZFMapPlaceModel reports a restaurant lookup result; that model passes
 * null as the coordinate argument.
 */
package net.quanebex.lnwmobile.ozframework.model;

import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;

/**
 * OZ Framework Map Place Model Delegate
 */

public interface OZFMapPlaceModelDelegate extends OZFModelDelegate {
    void mapPlaceModeldidReceiveRestaurantPlaceDataFromCoordinateswithErrorType(OZFMapPlaceModel ozfMapPlaceModel, String[] coordinate, OZFModelErrorType errorType);
}
