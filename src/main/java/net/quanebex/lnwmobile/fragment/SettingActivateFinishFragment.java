/*
 * Closes an activation flow. Creating the view broadcasts a menu reload, and the Next button
 * broadcasts a move back to the settings screen with the MOVE_SETTING serial.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;

public class SettingActivateFinishFragment extends Fragment
{
    public SettingActivateFinishFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_activate_finish, container, false);

        TextView tvNext = (TextView) view.findViewById(R.id.tv_next);
        tvNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING);
                getActivity().sendBroadcast(intent);
            }
        });

        // Sent each time the view is created, including when the fragment's view is re-created, so
        // the menu reload does not depend on the Next button being pressed.
        Intent i = new Intent(Global.Broadcast.menu_reload);
        getActivity().sendBroadcast(i);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
