/*
 * Callback the view implements to learn that a view model has new data or an error code.
 */
package net.quanebex.lnwmobile.ozframework.viewmodel;

import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;

public interface OZFViewModelDelegate {
    void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode);
}
