/*
 * Three server connection states: Try, Success and Fail.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFServerConnectionStatus {
    Try,
    Success,
    Fail
}
