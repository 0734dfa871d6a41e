/*
 * Shows the loading layout and, on the first start only, uses a popup to ask whether push messages
 * should be enabled, then passes the answer to the application.
 */
package net.quanebex.lnwmobile.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.lnwmobileApplication;

public class LoadingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ask once, on first start, whether push messages are wanted
        SharedPreferences pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // "start" defaults to true, so a missing key counts as the first start.
        if (pref.getBoolean("start", true)) {
            Popup.show(Popup.Catalog.PopupConfirmPushMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean enable = (which == DialogInterface.BUTTON_POSITIVE);

                    lnwmobileApplication.getInstance().setPushEnabled(enable);
                }
            });

            // The flag is cleared right after the popup is shown, not in its click handler, so the
            // question is not asked on a later start whether or not a button was pressed; apply
            // writes it in the background.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("start", false);
            editor.apply();
        }

		return inflater.inflate(R.layout.fragment_loading, container, false);
	}

}
