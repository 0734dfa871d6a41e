/*
 * Marker type for content list model delegates that adds no methods.
 */
package net.quanebex.lnwmobile.ozframework.model;

public interface OZFContentsListModelDelegate extends OZFListModelDelegate {
}
