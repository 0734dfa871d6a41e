/*
 * Builds the settings screen around one of two view models, chosen when the view is created: the
 * root model when signed out, or the activated model plus an upload model when signed in. Switches
 * and dialogs write straight into the settings model. Every model answer arrives through
 * didUpdateViewModelWithErrorCode, which moves to the UI thread and picks a branch from the
 * screen's flags. A picture change chains a pick broadcast, mReceiver, an upload, the profile path
 * update and a user data reload.
 */
package net.quanebex.lnwmobile.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFServerFileUploadProgressViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingActivatedViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingRootViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

/**
 * The settings screen. Signed out it offers activation; signed in it shows the profile, lets the
 * profile picture be changed and the client be deactivated. Both offer the language of the posts,
 * menu pictures, the push categories, this device's notifications and About.
 */
public class SettingFragment extends Fragment implements OZFViewModelDelegate {

    /**
     * Read only in onCreateView: when set and signed out, the screen moves on to activation once
     * and clears the flag, so a rebuilt view does not move again.
     */
    private boolean mActivateFlag = false;
    /**
     * Its runtime type shows the screen's state: an OZFSettingActivatedViewModel when signed in,
     * the root model otherwise.
     */
    private OZFSettingRootViewModel ozSettingViewModel;
    /**
     * Created only when signed in and null otherwise, which onDestroyView checks.
     */
    private OZFServerFileUploadProgressViewModel ozUploadViewModel;
    private View mLayout;
    /**
     * Set by a tap on the profile picture. Because response_insert_image is a shared broadcast,
     * this flag keeps an image inserted for another screen from being uploaded as the profile
     * picture.
     */
    private boolean mIsPickingProfileImage = false;
    /**
     * Marks the next model answer as the reply to the profile path update rather than a user data
     * answer.
     */
    private boolean mIsUpdatingProfileImage = false;
    /**
     * Holds only the file name of the picked path, which is sent with the profile update after the
     * upload.
     */
    private String mProfileImageName;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] paths = intent.getStringArrayExtra("file_paths");
            // Ignored unless a pick is pending and at least one path came back.
            if (!mIsPickingProfileImage || paths == null || paths.length == 0) {
                return;
            }
            // Cleared before the upload starts, so a second broadcast for the same pick does not
            // upload again.
            mIsPickingProfileImage = false;
            mProfileImageName = new File(paths[0]).getName();
            // Only the first path is uploaded, even when more are sent.
            ozUploadViewModel.requestUploadFilePaths(new String[]{paths[0]});
        }
    };

    public void setActivateFlag(boolean activateFlag) {
        mActivateFlag = activateFlag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_setting, container, false);

        // The root model is made first just to ask whether the client is activated. It is
        // destroyed before the activated model replaces it.
        ozSettingViewModel = OZFSettingRootViewModel.createInstance();
        if (ozSettingViewModel.isActivated()) {
            ozSettingViewModel.destroyInstance();
            ozSettingViewModel = OZFSettingActivatedViewModel.createInstance();
            ozUploadViewModel = OZFServerFileUploadProgressViewModel.createInstance();
            // The upload model reports to this fragment too, so the callback tells its answers
            // apart by the model passed in.
            ozUploadViewModel.setDelegate(this);
        }
        ozSettingViewModel.setDelegate(this);

        bindMove(R.id.tv_activate, MainActivity.MOVE_SETTING_ACTIVATE_START);
        bindMove(R.id.tv_about, MainActivity.MOVE_SETTING_ABOUT);

        updateLanguage();
        mLayout.findViewById(R.id.tv_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(ozSettingViewModel.getContentsShowLanguageArray(), ozSettingViewModel.getContentsShowLanguageSelectedIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A single-choice list does not close on a tap by itself, so the
                                // dialog is dismissed here.
                                dialog.dismiss();
                                ozSettingViewModel.setContentsShowLanguageIndex(which);
                                updateLanguage();
                                // The side menu is told about the change through
                                // side_menu_updated, just as the menu image switch does.
                                getActivity().sendBroadcast(new Intent(Global.Broadcast.side_menu_updated));
                            }
                        })
                        .show();
            }
        });

        bindSwitch(R.id.sw_menu_image, ozSettingViewModel.isContentsMenuImageShow(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ozSettingViewModel.setContentsMenuImageShow(checked);
                getActivity().sendBroadcast(new Intent(Global.Broadcast.side_menu_updated));
            }
        });
        // One listener serves the five notification switches, telling them apart by view id. Each
        // change is sent to the server and announced with push_information_updated.
        CompoundButton.OnCheckedChangeListener pushListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                switch (button.getId()) {
                    case R.id.sw_push: ozSettingViewModel.setPushNotificationEnabled(checked); break;
                    case R.id.sw_operation: ozSettingViewModel.setOperationNotificationEnabled(checked); break;
                    case R.id.sw_personal: ozSettingViewModel.setPersonalNotificationEnabled(checked); break;
                    case R.id.sw_other: ozSettingViewModel.setOtherNotificationEnabled(checked); break;
                    // Of the five bound switches, only sw_night reaches this default.
                    default: ozSettingViewModel.setDoNotSendNotificationAtNight(checked); break;
                }
                ozSettingViewModel.requestUpdateDeviceInformation();
                getActivity().sendBroadcast(new Intent(Global.Broadcast.push_information_updated));
            }
        };
        bindSwitch(R.id.sw_push, ozSettingViewModel.isPushNotificationEnabled(), pushListener);
        bindSwitch(R.id.sw_operation, ozSettingViewModel.isOperationNotificationEnabled(), pushListener);
        bindSwitch(R.id.sw_personal, ozSettingViewModel.isPersonalNotificationEnabled(), pushListener);
        bindSwitch(R.id.sw_other, ozSettingViewModel.isOtherNotificationEnabled(), pushListener);
        bindSwitch(R.id.sw_night, ozSettingViewModel.isDoNotSendNotificationAtNight(), pushListener);

        mLayout.findViewById(R.id.tv_clear_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the model to clear notifications for this device alone; its answer comes
                // back through the delegate.
                ozSettingViewModel.requestClearNotificationOnlyDevice();
            }
        });

        // Signed in, the profile section is bound. Signed out with the flag set, the screen goes
        // straight on to activation, clearing the flag first.
        if (ozSettingViewModel instanceof OZFSettingActivatedViewModel) {
            bindActivated((OZFSettingActivatedViewModel) ozSettingViewModel);
        } else if (mActivateFlag) {
            mActivateFlag = false;
            move(MainActivity.MOVE_SETTING_ACTIVATE_START);
        }

        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        getActivity().registerReceiver(mReceiver, new IntentFilter(Global.Broadcast.response_insert_image));
        getActivity().sendBroadcast(new Intent(Global.Broadcast.side_close));

        return mLayout;
    }

    /**
     * Swaps the activation link for the profile and deactivate parts and binds the signed-in
     * controls. It then asks for user data, whose answer fills the profile.
     */
    private void bindActivated(final OZFSettingActivatedViewModel viewModel) {
        mLayout.findViewById(R.id.tv_activate).setVisibility(View.GONE);
        mLayout.findViewById(R.id.layout_profile).setVisibility(View.VISIBLE);
        mLayout.findViewById(R.id.tv_deactivate).setVisibility(View.VISIBLE);

        mLayout.findViewById(R.id.iv_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsPickingProfileImage = true;
                Intent intent = new Intent(Global.Broadcast.request_pick_image);
                intent.putExtra("multiple", false);
                getActivity().sendBroadcast(intent);
            }
        });

        mLayout.findViewById(R.id.tv_deactivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Popup.show(Popup.Catalog.PopupWillDeactivate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deactivates; any other button leaves the client
                        // as it is.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        viewModel.requestDeactivate();
                    }
                });
            }
        });

        // The location section appears only when the model enables client location.
        if (viewModel.isEnableClientLocation()) {
            mLayout.findViewById(R.id.layout_location).setVisibility(View.VISIBLE);
            bindSwitch(R.id.sw_location, viewModel.isLocationSendPermit(), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, final boolean checked) {
                    // Turning the switch off takes effect at once; turning it on needs the user's
                    // consent first.
                    if (!checked) {
                        viewModel.setLocationSendPermit(false);
                        return;
                    }
                    Popup.show(Popup.Catalog.PopupSendGeoLocation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            viewModel.setLocationSendPermit(which == DialogInterface.BUTTON_POSITIVE);
                            // The switch is set back to the model's value. After a decline,
                            // setChecked(false) runs this listener again with false, which only
                            // stores false again. After an accept, the switch is already on and no
                            // change fires.
                            button.setChecked(viewModel.isLocationSendPermit());
                        }
                    });
                }
            });
            mLayout.findViewById(R.id.tv_clear_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Popup.show(Popup.Catalog.PopupRemoveGeoLocation, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                viewModel.requestClearUserLocationHistory();
                            }
                        }
                    });
                }
            });
        }

        viewModel.requestUserData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        ozSettingViewModel.destroyInstance();
        if (ozUploadViewModel != null) {
            ozUploadViewModel.destroyInstance();
        }
    }

    @Override
    public void didUpdateViewModelWithErrorCode(final OZFViewModel viewModel, final OZFViewModelErrorCode errorCode) {
        // Upload progress answers are ignored; only the upload's final answer continues the
        // picture change.
        if (getActivity() == null || errorCode == OZFViewModelErrorCode.UploadProgress) {
            return;
        }
        // The views are touched on the UI thread, whatever thread the model calls back on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                OZFSettingActivatedViewModel activated = ozSettingViewModel instanceof OZFSettingActivatedViewModel ? (OZFSettingActivatedViewModel) ozSettingViewModel : null;
                // Detaching and reattaching runs onDestroyView and then onCreateView. That
                // destroys the old models and picks the model for the new state.
                if (ozSettingViewModel.isActivated() != (activated != null)) {
                    // Signed in or out while this screen was open: it is built again for the new state.
                    getFragmentManager().beginTransaction().detach(SettingFragment.this).attach(SettingFragment.this).commit();
                } else if (viewModel == ozUploadViewModel) {
                    // The picture is on the server; now it becomes the profile's.
                    if (errorCode != OZFViewModelErrorCode.None || ozUploadViewModel.getServerPathOfFileIndex(0) == null) {
                        Popup.show(Popup.Catalog.PopupProfileImageChangeFail, null);
                        return;
                    }
                    // Set before the request, so its answer is taken by the next branch instead of
                    // being shown as profile data.
                    mIsUpdatingProfileImage = true;
                    activated.requestUpdateProfileImagePathFileNameFileMimeType(ozUploadViewModel.getServerPathOfFileIndex(0), mProfileImageName, ozUploadViewModel.getMimeTypeFileIndex(0));
                } else if (mIsUpdatingProfileImage) {
                    mIsUpdatingProfileImage = false;
                    if (errorCode != OZFViewModelErrorCode.None) {
                        Popup.show(Popup.Catalog.PopupProfileImageChangeFail, null);
                        return;
                    }
                    // Reloads user data; the answer falls to the last branch and shows the new
                    // picture.
                    activated.requestUserData();
                } else if (activated != null && errorCode == OZFViewModelErrorCode.None) {
                    showProfile(activated);
                }
            }
        });
    }

    private void showProfile(OZFSettingActivatedViewModel viewModel) {
        ((TextView) mLayout.findViewById(R.id.tv_nickname)).setText(viewModel.getNickname());
        ((TextView) mLayout.findViewById(R.id.tv_userid)).setText(viewModel.getUserID());
        ((TextView) mLayout.findViewById(R.id.tv_email)).setText(viewModel.getEmail());
        ((TextView) mLayout.findViewById(R.id.tv_country)).setText(viewModel.getUserCountryName());
        ((TextView) mLayout.findViewById(R.id.tv_point)).setText(getString(R.string.LabelSettingPoint, viewModel.getPoint()));
        ((TextView) mLayout.findViewById(R.id.tv_signin)).setText(getString(R.string.LabelSettingSignIn, viewModel.getSignInDaysCount(), viewModel.getLast30daysSignInCount()));

        NetworkImageView ivProfile = (NetworkImageView) mLayout.findViewById(R.id.iv_profile);
        ivProfile.setDefaultImageResId(R.drawable.default_profile);
        String path = viewModel.getProfileImageURL();
        // A missing or blank path clears the image URL, so the default picture is shown.
        if (path == null || path.trim().isEmpty()) {
            ivProfile.setImageUrl(null, null);
        } else {
            // A path not starting with "http" is taken as relative to IMAGE_URL, so "p/1.png"
            // becomes IMAGE_URL + "p/1.png". "https" addresses also pass through as they are.
            ivProfile.setImageUrl(path.startsWith("http") ? path : Global.IMAGE_URL + path, VolleyHelper.getInstance(getActivity()).getImageLoader());
        }
    }

    private void updateLanguage() {
        // The selected index must lie inside the language array, or the lookup throws.
        String[] languages = ozSettingViewModel.getContentsShowLanguageArray();
        ((TextView) mLayout.findViewById(R.id.tv_language)).setText(getString(R.string.LabelSettingLanguage) + ": " + languages[ozSettingViewModel.getContentsShowLanguageSelectedIndex()]);
    }

    private void bindSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        Switch sw = (Switch) mLayout.findViewById(id);
        // The state is set before the listener is attached, so filling the screen sends no updates
        // to the model or the server.
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(listener);
    }

    private void bindMove(int id, final int serial) {
        mLayout.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(serial);
            }
        });
    }

    /**
     * Asks for another screen by serial through the move broadcast, without animation.
     */
    private void move(int serial) {
        Intent intent = new Intent(Global.Broadcast.move);
        intent.putExtra("serial", serial);
        intent.putExtra("animation", false);
        getActivity().sendBroadcast(intent);
    }
}
