package net.quanebex.lnwmobile.common;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsFunctionButtonStatus;

public class OZFrameworkUtil {

    /**
     * The floating button state that ContentsFragment reads for a view model's button status: one of
     * its FLOATING_BUTTON_* numbers (1 enable, 0 disable, -1 needs activation, -2 not permitted).
     */
    public static int convertContentsFunctionButtonStatusToNumber(OZFContentsFunctionButtonStatus status) {
        switch (status) {
            case Enable:
                return 1;
            case DisableNeedsActivate:
                return -1;
            case DisableNotPermit:
                return -2;
            default:
                return 0;
        }
    }
}
