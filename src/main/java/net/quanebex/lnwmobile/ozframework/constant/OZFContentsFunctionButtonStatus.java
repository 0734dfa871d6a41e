/*
 * Five button states: undefined, enabled, and three separate disabled variants.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFContentsFunctionButtonStatus {
    Undefined,
    Enable,
    Disable,
    DisableNeedsActivate,
    DisableNotPermit
}
