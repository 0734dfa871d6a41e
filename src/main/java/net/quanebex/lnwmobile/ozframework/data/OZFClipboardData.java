/*
 * Defines the name, URL and type ID that every clipboard entry must supply.
 */
package net.quanebex.lnwmobile.ozframework.data;

public abstract class OZFClipboardData {

    public abstract String getName();
    public abstract String getURL();
    public abstract int getTypeID();
}
