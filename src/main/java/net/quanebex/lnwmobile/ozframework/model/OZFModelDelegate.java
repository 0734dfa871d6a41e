package net.quanebex.lnwmobile.ozframework.model;

/**
 * Common Model Delegate
 */

public interface OZFModelDelegate {

}
