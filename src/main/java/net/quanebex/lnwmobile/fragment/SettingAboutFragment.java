/*
 * Builds the About screen's library list from a string array resource, adding one inflated row per
 * entry. Tapping a row opens its link through ACTION_VIEW, and the back button broadcasts a move
 * request to the settings screen.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;

public class SettingAboutFragment extends Fragment
{
    public SettingAboutFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_about, container, false);

        LinearLayout layoutLicense = (LinearLayout) view.findViewById(R.id.layout_license);

        // Each entry has the form name|link|license. The pipe is escaped because split takes a
        // regular expression, so "A|B|C" yields three fields.
        String[] library = getResources().getStringArray(R.array.library);
        for (String s : library)
        {
            String[] row = s.split("\\|");
            // An entry without exactly three fields ends the loop, so that entry and every entry
            // after it are left out.
            if (row.length != 3)
                break;
            View lineView = inflater.inflate(R.layout.cell_library, layoutLicense, false);

            TextView name = (TextView) lineView.findViewById(R.id.tv_name);
            TextView link = (TextView) lineView.findViewById(R.id.tv_link);
            TextView license = (TextView) lineView.findViewById(R.id.tv_license);

            name.setText(row[0]);
            link.setText(row[1]);
            license.setText(row[2]);

            // Copied into a final local so the click listener can capture this row's link.
            final String url = row[1];
            lineView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
            layoutLicense.addView(lineView);
        }

        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Navigation is requested by broadcast, with MOVE_SETTING as the serial extra.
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
