/*
 * Names the two kinds of request a screen can make: Refresh or Next.
 */
package net.quanebex.lnwmobile.common;

public enum RequestType {
    Refresh,
    Next
}
