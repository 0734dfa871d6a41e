/*
 * Lets the user choose SMS, email or web login for activation, or go back. Each button only sends
 * a Global.Broadcast.move broadcast carrying a different MainActivity serial in its serial extra,
 * and leaves the screen change to whichever receiver handles that broadcast. The fragment keeps no
 * state of its own.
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

public class SettingActivateStartFragment extends Fragment
{
    public SettingActivateStartFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_activate_start, container, false);

        TextView tvActivateSms = (TextView) view.findViewById(R.id.tv_activate_sms);
        tvActivateSms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getActivity() is used directly, so the click expects the fragment to still be
                // attached.
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING_ACTIVATE_SMS);
                getActivity().sendBroadcast(intent);
            }
        });

        TextView tvActivateEmail = (TextView) view.findViewById(R.id.tv_activate_email);
        tvActivateEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING_ACTIVATE_EMAIL);
                getActivity().sendBroadcast(intent);
            }
        });

        TextView tvLogin = (TextView) view.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Global.Broadcast.move);
                // The login option uses MOVE_SETTING_ACTIVATE_WEB and follows the same broadcast
                // pattern as the two activation buttons above.
                intent.putExtra("serial", MainActivity.MOVE_SETTING_ACTIVATE_WEB);
                getActivity().sendBroadcast(intent);
            }
        });

        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back uses MOVE_SETTING, the same serial the About and activation finish screens
                // send.
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_SETTING);
                getActivity().sendBroadcast(intent);
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
