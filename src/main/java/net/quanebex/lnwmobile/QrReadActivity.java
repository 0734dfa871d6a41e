package net.quanebex.lnwmobile;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The screen that scans a QR code; its result comes back to MainActivity.onActivityResult.
 */
public class QrReadActivity extends CaptureActivity {
}
