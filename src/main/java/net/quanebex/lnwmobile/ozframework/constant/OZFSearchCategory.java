/*
 * Five search scopes: all, plus four specific content categories.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFSearchCategory {
    All,
    TravelInformation,
    CampCompass,
    QnA,
    FAQ
}
