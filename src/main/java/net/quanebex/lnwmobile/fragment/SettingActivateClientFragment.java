/*
 * Runs a step-by-step account activation screen. The user verifies an email address or phone
 * number with a code, checks a nickname, then submits a PIN. goUIPhase records a UIPhase value
 * that decides which inputs are enabled and focused. Click and text listeners validate input and
 * start one of five NetworkRequest subclasses; each one makes itself the delegate of the single
 * shared activation view model and turns its callback into a listener response. Only the request
 * in mLastRequest is tracked: starting a new one cancels it, unless it is still running and of the
 * same type, in which case the new call is refused. Listener results move the phase forward or
 * back, and a finished activation or the back button broadcasts a move intent to the hosting
 * activity.
 */
package net.quanebex.lnwmobile.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingActivationEmailViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingActivationSMSViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFSettingActivationViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;

public class SettingActivateClientFragment extends Fragment
{
    /**
     * Screen states in the order the flow normally visits them. RequestReActivate takes the place
     * of RequestActivate when the reactivation flag is set, and differs only by leaving the PIN
     * confirmation field disabled.
     */
    private enum UIPhase
    {
        RequestSendAuthCode,
        CheckAuthCode,
        RequestCheckNickname,
        RequestActivate,
        RequestReActivate,
    }

    private static final String TAG = SettingActivateClientFragment.class.getName();

    /**
     * Root view returned from onCreateView; goUIPhase and the wait-dialog helpers post their UI
     * work to it, so that work runs later on the UI thread.
     */
    private ViewGroup mLayout;
    /**
     * Container that receives the email or phone input block at child index 2.
     */
    private ViewGroup mInnerLayout;
    /**
     * Phase most recently requested. The runnable posted by goUIPhase reads it when it runs, not
     * when it is queued.
     */
    private UIPhase mCurrentUIPhase = UIPhase.RequestSendAuthCode;

    /**
     * Dial-code field; null in email mode, so every use of it checks for null first.
     */
    private EditText mEtCountry;
    /**
     * Holds the email field in email mode and the phone field otherwise.
     */
    private EditText mEtPhoneOrEmail;
    private EditText mEtAuthCode;
    private EditText mEtNickname;
    private EditText mEtPIN;
    private EditText mEtPINConfirm;
    private Button mBtnSendAuthCode;
    private Button mBtnCheckNickname;
    private TextView mTvNext;
    /**
     * Entries of R.array.country_code, loaded on the first showCountryListPopup call and kept
     * afterwards. Each entry holds three fields separated by "||": dial code, a key used to build
     * the flag drawable name, and a display label.
     */
    private String[] mCountryCodeList;

    /**
     * Read once from the arguments. Selects the inserted layout, the view model subclass, the auth
     * code request path and the countdown interval.
     */
    private boolean mIsActivateEmail;

    /**
     * Trimmed email captured when the send button is pressed; AuthCodeRequest sends this value.
     */
    private String mEmail;
    /**
     * Country field text plus the entered number; for example "+1" and "5551234" give "+15551234".
     */
    private String mPhone;
    /**
     * Nickname that was either typed and checked, or taken from the email lookup; ActivateRequest
     * sends it together with mPIN.
     */
    private String mNickname;
    /**
     * PIN accepted by the next button; both RegisterRequest and ActivateRequest use it.
     */
    private String mPIN;

    /**
     * Single view model shared by every request. Its delegate is overwritten by whichever request
     * last ran request(), so only that request receives its callbacks.
     */
    private OZFSettingActivationViewModel ozSettingActivationViewModel;

    /**
     * Only request the fragment tracks. Each request method cancels the previous one before
     * storing the new one here.
     */
    private NetworkRequest mLastRequest;
    /**
     * Shared wait dialog; it is created and cleared only inside posted runnables.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Passed to requestConfirmNicknamePINisReactivate by RegisterRequest. It is set true by the
     * email lookup or by confirming the reactivation popup, and reset to false each time a
     * CheckNicknameRequest runs.
     */
    private boolean mIsReactivate = false;

    /**
     * Builds the screen, picks email or phone mode and wires every listener. Enable states are
     * applied through goUIPhase, so they take effect only after its posted runnable runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_setting_activate_client, container, false);
        mInnerLayout = (ViewGroup) mLayout.findViewById(R.id.layout_setting);

        // getArguments() must return a bundle here or this line throws; a missing "activateEmail"
        // key means phone mode.
        mIsActivateEmail = getArguments().getBoolean("activateEmail", false);

        // The mode-specific block is attached before the findViewById calls below. Those calls
        // find et_email, et_phone and et_country only because the block is already in the
        // hierarchy.
        View isActivateGuestLayout = inflater.inflate(mIsActivateEmail ? R.layout.setting_activate_client_email : R.layout.setting_activate_client_phone, mLayout, false);

        // ViewGroup.addView throws when the index exceeds the current child count, so the inner
        // layout must already hold at least two children.
        mInnerLayout.addView(isActivateGuestLayout, 2);

        mEtAuthCode = (EditText) mLayout.findViewById(R.id.et_authcode);
        mEtNickname = (EditText) mLayout.findViewById(R.id.et_nickname);
        mEtPIN = (EditText) mLayout.findViewById(R.id.et_pin);
        mEtPINConfirm = (EditText) mLayout.findViewById(R.id.et_pin_confirm);
        mBtnSendAuthCode = (Button) mLayout.findViewById(R.id.btn_send_authcode);
        mBtnCheckNickname = (Button) mLayout.findViewById(R.id.btn_check_nickname);
        mTvNext = (TextView) mLayout.findViewById(R.id.tv_next);

        if(mIsActivateEmail)
        {
            mEtCountry = null;
            mEtPhoneOrEmail = (EditText) mLayout.findViewById(R.id.et_email);
            ozSettingActivationViewModel = OZFSettingActivationEmailViewModel.createInstance();
        }
        else
        {
            mEtCountry = (EditText) mLayout.findViewById(R.id.et_country);
            mEtPhoneOrEmail = (EditText) mLayout.findViewById(R.id.et_phone);
            ozSettingActivationViewModel = OZFSettingActivationSMSViewModel.createInstance();
        }

        // Each hint fills its format placeholder with the view model's minimum length; for
        // example, a minimum of 4 puts 4 into the message.
        mEtNickname.setHint(String.format(getString(R.string.MessageMinimumCharacters), ozSettingActivationViewModel.getMinimumNicknameInputLength()));
        mEtPIN.setHint(String.format(getString(R.string.MessageMinimumCharacters), ozSettingActivationViewModel.getMinimumPINInputLength()));

        // Starts in the first phase. Its runnable also clears the auth code field and focuses the
        // email or phone input.
        goUIPhase(UIPhase.RequestSendAuthCode);

        if (mEtCountry != null)
        {
            // A null or empty dial code from the view model falls back to "1", so the field shows
            // "+1".
            String countryDialCode = ozSettingActivationViewModel.getCountryDialCode();

            if(countryDialCode == null || countryDialCode.isEmpty())
            {
                countryDialCode = "1";
            }

            mEtCountry.setText("+" + countryDialCode);
            mEtCountry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showCountryListPopup();
                }
            });
        }

        mBtnSendAuthCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set directly, without goUIPhase, so no UI state changes here. If the request
                // later fails, the listener's reset re-applies this phase.
                mCurrentUIPhase = UIPhase.RequestSendAuthCode;
                if (mIsActivateEmail)
                {
                    // Email input is only checked for emptiness here. If the view model refuses
                    // the address, requestAuthcode returns false and the invalid-email popup
                    // appears.
                    mEmail = mEtPhoneOrEmail.getText().toString().trim();

                    if(mEmail.isEmpty())
                    {
                        Popup.show(Popup.Catalog.PopupNotInputEmail, null);
                        mEtPhoneOrEmail.requestFocus();
                        return;
                    }
                }
                else
                {
                    String phoneNumber = mEtPhoneOrEmail.getText().toString().trim();

                    if(phoneNumber.isEmpty())
                    {
                        Popup.show(Popup.Catalog.PopupNotInputPhoneNumber, null);
                        mEtPhoneOrEmail.requestFocus();
                        return;
                    }
                    else if(phoneNumber.matches("^0+.*"))
                    {
                        // Leading zeros are stripped and the press is aborted, so the user must
                        // press again. For example "0105551234" becomes "105551234".
                        Popup.show(Popup.Catalog.PopupConvertPhoneNumber, null);
                        mEtPhoneOrEmail.setText(phoneNumber.replaceAll("^0+", ""));
                        return;
                    }

                    // The country text already starts with "+", so "+1" and "105551234" give
                    // "+1105551234".
                    mPhone = mEtCountry.getText().toString() + phoneNumber;
                }

                // False either when an auth code request is still running or when the view model
                // did not accept the request; both cases show the invalid-input popup.
                if(!requestAuthcode())
                {
                    Popup.show(mIsActivateEmail ? Popup.Catalog.PopupInvalidEmail : Popup.Catalog.PopupInvalidPhoneNumber, null);
                    mEtPhoneOrEmail.requestFocus();
                    mEtPhoneOrEmail.setSelection(mEtPhoneOrEmail.getText().length());
                }
                else
                {
                    // The inputs stay disabled until a listener result changes the phase.
                    // CheckAuthCode keeps them off, and reset turns them back on.
                    showRequestPopup();
                    mEtPhoneOrEmail.setEnabled(false);
                    mBtnSendAuthCode.setEnabled(false);
                }
            }
        });

        // Checks the code on every edit. Only text the view model accepts as a complete, valid
        // code advances the flow; partial input does nothing.
        mEtAuthCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String text = s.toString();

                if (!ozSettingActivationViewModel.isRightAuthenticationCode(text))
                {
                    return;
                }

                // In email mode an email lookup also runs, which can jump to RequestReActivate or
                // fall back to RequestSendAuthCode. In phone mode the flow stays on nickname
                // entry.
                goUIPhase(UIPhase.RequestCheckNickname);

                if(mIsActivateEmail)
                {
                    showRequestPopup();
                    requestEmailCheck();
                }
            }
        });

        mEtNickname.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String text = s.toString();
                // Removes every character in the bracket set, including spaces. Rewriting the text
                // fires this watcher again, but the second pass finds nothing to remove, so the
                // loop ends.
                String result = text.replaceAll("[#&+%@=/:;'\"`~|!?*$<> ]", "");

                if (!text.equals(result))
                {
                    mEtNickname.setText(result);
                    // Puts the caret at the end, since setText would otherwise move it.
                    mEtNickname.setSelection(result.length());
                }
            }
        });

        mBtnCheckNickname.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimmed before the checks, so surrounding spaces never count toward the length
                // limits.
                mNickname = mEtNickname.getText().toString().trim();

                if(mNickname.isEmpty())
                {
                    Popup.show(Popup.Catalog.PopupNotInputNickname, null);
                    mEtNickname.requestFocus();
                }
                else if(mNickname.matches(".*[#&+%@=/:;'\"`~|!?*$<> ]"))
                {
                    // String.matches must match the whole text, so this branch is taken when the
                    // last character is in the set; the text watcher normally removes such
                    // characters before this point.
                    Popup.show(Popup.Catalog.PopupFoundInvalidWordNickname, null);
                    mEtNickname.requestFocus();
                }
                else
                {
                    // False when a nickname check is still running or the view model refused the
                    // request. The popup shows the minimum and maximum lengths as its two
                    // arguments.
                    if(!requestNicknameCheck())
                    {
                        Popup.show(Popup.Catalog.PopupCheckNicknameLength, null,
                                new String[]{Integer.toString(ozSettingActivationViewModel.getMinimumNicknameInputLength()), Integer.toString(ozSettingActivationViewModel.getMaximumNicknameInputLength())});
                        mEtNickname.requestFocus();
                    }
                    else
                    {
                        // Locked until the check result changes the phase. reset returns to
                        // RequestCheckNickname, which enables both again.
                        mEtNickname.setEnabled(false);
                        mBtnCheckNickname.setEnabled(false);
                    }
                }
            }
        });

        mTvNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The trimmed PIN is written back so the field shows exactly what is being
                // checked.
                String pin = mEtPIN.getText().toString().trim();
                mEtPIN.setText(pin);
                mEtPIN.setSelection(pin.length());

                // Length is tested before the numeric parse. With bounds 4 and 6, for example,
                // "123" fails here while "12a4" passes here and fails at the parse.
                if(pin.length() < ozSettingActivationViewModel.getMinimumPINInputLength() || pin.length() > ozSettingActivationViewModel.getMaximumPINInputLength())
                {
                    String min = Integer.toString(ozSettingActivationViewModel.getMinimumPINInputLength());
                    String max = Integer.toString(ozSettingActivationViewModel.getMaximumPINInputLength());
                    Popup.show(Popup.Catalog.PopupCheckNicknamePINLength, null, new String[]{min, max});
                    mEtPIN.requestFocus();
                }
                else
                {
                    try
                    {
                        // Only checks that the PIN parses as a base-10 number. Any other text
                        // fails here.
                        Long.parseLong(pin, 10);
                    }
                    catch (Exception e)
                    {
                        Popup.show(Popup.Catalog.Error, null);
                        mEtPIN.requestFocus();

                        return;
                    }

                    // The confirmation is compared only while its field is enabled, which holds in
                    // RequestActivate and not in RequestReActivate.
                    if(mEtPINConfirm.isEnabled() && !pin.equals(mEtPINConfirm.getText().toString()))
                    {
                        Popup.show(Popup.Catalog.PopupNotSamePIN, null);
                        mEtPINConfirm.requestFocus();
                    }
                    else
                    {
                        mPIN = pin;

                        // requestRegister shows the wait dialog itself after starting the request.
                        UIUtil.hideKeyboard(getActivity());
                        requestRegister();
                    }
                }
            }
        });

        // Back returns to the settings screen through the same broadcast used when activation
        // fails.
        TextView tvBack = (TextView)mLayout.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveToBack();
            }
        });

        return mLayout;
    }

    /**
     * Stops the countdown, the tracked request and the wait dialog, then detaches and destroys the
     * view model. After the field is nulled, any late delegate callback fails the identity check
     * in the request classes and is ignored.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(mAuthCodeCounter != null)
        {
            mAuthCodeCounter.cancel();
        }

        mAuthCodeCounter = null;

        // A pending request is cancelled so that its retries do not run against a destroyed view
        // model.
        if(mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;

        if(ozSettingActivationViewModel != null)
        {
            // The delegate is cleared before destroyInstance, so no request object keeps receiving
            // calls from this view model.
            ozSettingActivationViewModel.setDelegate(null);
            ozSettingActivationViewModel.destroyInstance();
        }

        ozSettingActivationViewModel = null;
    }

    /**
     * Sends a move broadcast to the settings screen. getActivity() must be non-null when this
     * runs.
     */
    private void moveToBack()
    {
        Intent intent = new Intent(Global.Broadcast.move);
        intent.putExtra("serial", MainActivity.MOVE_SETTING);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Shows the dial-code picker. Choosing an entry writes "+" and that entry's first field into
     * the country field.
     */
    private void showCountryListPopup()
    {
        if (mCountryCodeList == null)
        {
            mCountryCodeList = getResources().getStringArray(R.array.country_code);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The adapter reads the cached array directly, so the list shows entries in resource
        // order.
        builder.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return mCountryCodeList.length;
            }

            @Override
            public String getItem(int position)
            {
                return mCountryCodeList[position];
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Reuses convertView when the list passes one back and inflates a row only when
                // none is given.
                if (convertView == null)
                {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_country_dialcode, null);
                }

                ImageView ivFlag = (ImageView) convertView.findViewById(R.id.iv_flag);
                TextView tvLabel = (TextView) convertView.findViewById(R.id.tv_label);

                String item = getItem(position);
                // Each entry is split on the literal "||" into dial code, flag key and label. An
                // entry with fewer than three fields throws on the index reads below.
                String[] str = item.split("\\|\\|");

                // getIdentifier returns 0 when no drawable with that name exists, and the flag is
                // then hidden. For example, key "AB" looks up flag_ab.
                int resid = getResources().getIdentifier("flag_" + str[1].toLowerCase(), "drawable", getActivity().getPackageName());
                if (resid > 0)
                {
                    ivFlag.setVisibility(View.VISIBLE);
                    ivFlag.setImageResource(resid);
                }
                else
                {
                    ivFlag.setVisibility(View.GONE);
                }

                // An entry "44||AB||Name" shows as "Name (+44)".
                tvLabel.setText(str[2] + " (+" + str[0] + ")");

                return convertView;
            }
        }, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the row position, so it indexes the same array the adapter displays.
                String item = mCountryCodeList[which];
                String[] str = item.split("\\|\\|");

                mEtCountry.setText("+" + str[0]);
                mEtPhoneOrEmail.requestFocus();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.ButtonCancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Countdown shown on the send button during CheckAuthCode. It is cancelled when the flow moves
     * to nickname entry and in onDestroy.
     */
    private CountDownTimer mAuthCodeCounter;

    /**
     * Records the phase at once and applies the matching enable and focus states later through
     * mLayout.post. The runnable switches on mCurrentUIPhase rather than newPhase, so when two
     * calls are queued before either runs, both runnables apply the later phase.
     */
    private void goUIPhase(final UIPhase newPhase)
    {
        mCurrentUIPhase = newPhase;
        mLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the update once the fragment is detached, because the views and getString
                // need an attached activity.
                if (getActivity() == null)
                {
                    return;
                }

                switch (mCurrentUIPhase)
                {
                    case RequestSendAuthCode:

                        if (mEtCountry != null)
                        {
                            mEtCountry.setEnabled(true);
                        }
                        mEtPhoneOrEmail.setEnabled(true);
                        mBtnSendAuthCode.setEnabled(true);
                        mEtAuthCode.setEnabled(false);
                        mEtAuthCode.setText("");
                        mEtNickname.setEnabled(false);
                        mEtPIN.setEnabled(false);
                        mEtPINConfirm.setEnabled(false);
                        // setFocusable(false) also removes touch-mode focusability. Only
                        // RequestActivate restores both.
                        mEtPINConfirm.setFocusable(false);
                        mBtnCheckNickname.setEnabled(false);
                        mTvNext.setEnabled(false);

                        mEtPhoneOrEmail.requestFocus();
                        mEtPhoneOrEmail.setSelection(mEtPhoneOrEmail.getText().length());

                        break;

                    case CheckAuthCode:

                        if (mEtCountry != null)
                        {
                            mEtCountry.setEnabled(false);
                        }
                        mEtPhoneOrEmail.setEnabled(false);
                        mBtnSendAuthCode.setEnabled(false);
                        mEtAuthCode.setEnabled(true);
                        mEtNickname.setEnabled(false);
                        mEtPIN.setEnabled(false);
                        mEtPINConfirm.setEnabled(false);
                        mEtPINConfirm.setFocusable(false);
                        mBtnCheckNickname.setEnabled(false);
                        mTvNext.setEnabled(false);

                        mEtAuthCode.requestFocus();

                        // The interval depends on the mode. The send button counts down from it
                        // and then becomes a re-request button.
                        long retryRequestMS = mIsActivateEmail ? Global.ACTIVATION_RETRY_REQUEST_AUTHCODE_EMAIL : Global.ACTIVATION_RETRY_REQUEST_AUTHCODE_SMS;
                        mAuthCodeCounter = new CountDownTimer(retryRequestMS, 1000)
                        {
                            public void onTick(long millisUntilFinished)
                            {
                                // For example, 125000 ms left gives minute 2 and second 5, shown
                                // as "02:05"; Locale.US keeps the digits ASCII.
                                int minute = (int) (millisUntilFinished / 60000);
                                int second = (int) (millisUntilFinished % 60000 / 1000);

                                String strResetButtonTimeLeft = String.format(Locale.US, "%02d", minute) + ":"
                                        + String.format(Locale.US, "%02d", second);
                                mBtnSendAuthCode.setText(strResetButtonTimeLeft);
                                // Kept disabled on every tick, so nothing can re-enable the button
                                // before the countdown ends.
                                mBtnSendAuthCode.setEnabled(false);
                            }

                            public void onFinish()
                            {
                                // onFinish can fire after the fragment is detached, and getString
                                // would then fail.
                                if (getActivity() == null)
                                {
                                    return;
                                }

                                mBtnSendAuthCode.setText(getString(R.string.ButtonReRequest));
                                mBtnSendAuthCode.setEnabled(true);
                            }
                        };

                        mAuthCodeCounter.start();

                        break;

                    case RequestCheckNickname:

                        // Stops the countdown because the code was accepted; the button label goes
                        // back to the normal request text below.
                        if (mAuthCodeCounter != null)
                        {
                            mAuthCodeCounter.cancel();
                        }

                        mAuthCodeCounter = null;

                        if (mEtCountry != null)
                        {
                            mEtCountry.setEnabled(false);
                        }
                        mEtPhoneOrEmail.setEnabled(false);
                        mBtnSendAuthCode.setEnabled(false);
                        mBtnSendAuthCode.setText(getString(R.string.ButtonAuthCodeRequest));
                        mEtAuthCode.setEnabled(false);
                        mEtNickname.setEnabled(true);
                        mEtPIN.setEnabled(false);
                        mEtPINConfirm.setEnabled(false);
                        mEtPINConfirm.setFocusable(false);
                        mBtnCheckNickname.setEnabled(true);
                        mTvNext.setEnabled(false);

                        mEtNickname.requestFocus();

                        break;

                    // The PIN and its confirmation become editable and the next button is enabled,
                    // so the next button compares both fields.
                    case RequestActivate:

                        if (mEtCountry != null)
                        {
                            mEtCountry.setEnabled(false);
                        }
                        mEtPhoneOrEmail.setEnabled(false);
                        mBtnSendAuthCode.setEnabled(false);
                        mBtnSendAuthCode.setText(getString(R.string.ButtonAuthCodeRequest));
                        mEtAuthCode.setEnabled(false);
                        mEtNickname.setEnabled(false);
                        mEtPIN.setEnabled(true);
                        mEtPINConfirm.setEnabled(true);
                        mEtPINConfirm.setFocusable(true);
                        mEtPINConfirm.setFocusableInTouchMode(true);
                        mBtnCheckNickname.setEnabled(false);
                        mTvNext.setEnabled(true);

                        mEtPIN.requestFocus();

                        break;

                    // Same as RequestActivate, except the confirmation field stays disabled, so
                    // the next button checks the PIN alone.
                    case RequestReActivate:

                        if (mEtCountry != null)
                        {
                            mEtCountry.setEnabled(false);
                        }
                        mEtPhoneOrEmail.setEnabled(false);
                        mBtnSendAuthCode.setEnabled(false);
                        mBtnSendAuthCode.setText(getString(R.string.ButtonAuthCodeRequest));
                        mEtAuthCode.setEnabled(false);
                        mEtNickname.setEnabled(false);
                        mEtPIN.setEnabled(true);
                        mEtPINConfirm.setEnabled(false);
                        mEtPINConfirm.setFocusable(false);
                        mBtnCheckNickname.setEnabled(false);
                        mTvNext.setEnabled(true);

                        mEtPIN.requestFocus();

                        break;
                }
            }
        });
    }

    /**
     * Replaces any open wait dialog with a new cancelable one. If the user cancels it,
     * mLastRequest is cancelled when still running and the dialog is hidden.
     */
    private void showRequestPopup()
    {
        mLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null)
                {
                    return;
                }

                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.MessageWaitingForResponse), true, true, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (mLastRequest != null && mLastRequest.isRunning())
                        {
                            mLastRequest.cancel();
                        }
                        hideRequestPopup();
                    }
                });

                mProgressDialog.show();
            }
        });
    }

    /**
     * Dismisses and forgets the wait dialog on the UI thread; with no dialog open it only clears
     * the field.
     */
    private void hideRequestPopup()
    {
        mLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null)
                {
                    return;
                }

                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = null;
            }
        });
    }

    /**
     * Asks the email view model for information about the entered address. A call made while a
     * lookup is running is ignored; any other tracked request is cancelled first.
     */
    private void requestEmailCheck()
    {
        if (mLastRequest != null && (mLastRequest.getClass() == CheckEmailRequest.class) && mLastRequest.isRunning())
        {
            return;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Check Email");
        CheckEmailRequest request = new CheckEmailRequest(true, new NetworkRequest.NetworkRequestListener()
        {
            // Counts timeouts for this request only. Each call builds a new listener, so the count
            // starts at zero.
            private int mTimeoutCount = 0;

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (getActivity() == null)
                {
                    return;
                }

                // Any error ends the lookup and sends the user back to re-enter the address.
                if(errorCode != OZFViewModelErrorCode.None)
                {
                    reset();

                    Popup.show(Popup.Catalog.Error, null);
                }
                else
                {
                    // This cast holds because this request starts only in email mode, where the
                    // view model is the email subclass.
                    final OZFSettingActivationEmailViewModel viewModel = (OZFSettingActivationEmailViewModel) ozSettingActivationViewModel;
                    if (viewModel.isWebUserEmail())
                    {
                        reset();

                        Popup.show(Popup.Catalog.PopupWebUserEmail, null);
                    }
                    else
                    {
                        hideRequestPopup();

                        // An empty result means a nickname must still be chosen. Otherwise the
                        // found nickname is reused and the flow skips straight to PIN entry in
                        // reactivation mode.
                        final String nicknameByEmail = viewModel.getNicknameByEmail();
                        if (nicknameByEmail == null || nicknameByEmail.isEmpty())
                        {
                            goUIPhase(UIPhase.RequestCheckNickname);
                        }
                        else
                        {
                            // The field text is set inside a posted runnable, so it runs on the UI
                            // thread and only while the fragment is attached.
                            mLayout.post(new Runnable()
                            {
                                public void run()
                                {
                                    if (getActivity() == null) return;
                                    mEtNickname.setText(nicknameByEmail);
                                }
                            });

                            mNickname = nicknameByEmail;
                            mIsReactivate = true;
                            Popup.show(Popup.Catalog.PopupSetNicknameByEmail, null);
                            goUIPhase(UIPhase.RequestReActivate);
                        }
                    }
                }
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                mTimeoutCount++;

                // On the third timeout retries are switched off, a popup is shown and the flow
                // returns to the first phase. Earlier timeouts only increase the count.
                if (mTimeoutCount >= 3)
                {
                    request.setRetry(false);

                    Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);

                    reset();
                }
            }

            @Override
            public void onCancel(NetworkRequest request)
            {
                reset();
            }

            // Hides the dialog and goes back to address entry, which re-enables the input and send
            // button.
            private void reset()
            {
                hideRequestPopup();
                goUIPhase(UIPhase.RequestSendAuthCode);
            }
        });

        request.start();

        mLastRequest = request;
    }

    /**
     * Asks the view model to send a code to mEmail or mPhone and returns whether it accepted the
     * request. Returns false without starting anything while an auth code request is already
     * running.
     */
    private boolean requestAuthcode()
    {
        if (mLastRequest != null && (mLastRequest.getClass() == AuthCodeRequest.class) && mLastRequest.isRunning())
        {
            return false;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Authcode");
        AuthCodeRequest request = new AuthCodeRequest(true, new NetworkRequest.NetworkRequestListener()
        {
            private int mTimeoutCount = 0;

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (getActivity() == null)
                {
                    return;
                }

                // Invalid input and other errors both reset to the first phase; only the popup
                // differs.
                if(errorCode == OZFViewModelErrorCode.InvalidInput)
                {
                    Popup.show(Popup.Catalog.PopupInvalidInput, null);
                    reset();
                }
                else if(errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    reset();
                }
                else
                {
                    // CheckAuthCode starts the countdown. The popup gives the interval in whole
                    // minutes; for example, 90000 ms shows 1 because the division truncates.
                    goUIPhase(UIPhase.CheckAuthCode);
                    hideRequestPopup();

                    long retryRequestMS = mIsActivateEmail ? Global.ACTIVATION_RETRY_REQUEST_AUTHCODE_EMAIL : Global.ACTIVATION_RETRY_REQUEST_AUTHCODE_SMS;
                    int retryRequestMinute = (int) (retryRequestMS / 60000);

                    Popup.show(Popup.Catalog.PopupSMSCodeSend, null, new String[]{Integer.toString(retryRequestMinute)});
                }
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                mTimeoutCount++;

                if (mTimeoutCount >= 3)
                {
                    request.setRetry(false);

                    Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);

                    reset();
                }
            }

            @Override
            public void onCancel(NetworkRequest request)
            {
                reset();
            }

            private void reset()
            {
                hideRequestPopup();
                goUIPhase(UIPhase.RequestSendAuthCode);
            }
        });

        request.start();

        mLastRequest = request;

        // Reports mIsRequest as it stands when start() returns.
        return request.isRequest();
    }

    /**
     * Checks mNickname with the view model and returns whether the check was sent. Returns false
     * while a nickname check is still running.
     */
    private boolean requestNicknameCheck()
    {
        if (mLastRequest != null && (mLastRequest.getClass() == CheckNicknameRequest.class) && mLastRequest.isRunning())
        {
            return false;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Check Nickname");
        CheckNicknameRequest request = new CheckNicknameRequest(true, new NetworkRequest.NetworkRequestListener()
        {
            private int mTimeoutCount = 0;

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (getActivity() == null)
                {
                    return;
                }

                // Blocked words and other errors both return to nickname entry through reset, with
                // different popups.
                if(errorCode == OZFViewModelErrorCode.FoundBlockWord)
                {
                    Popup.show(Popup.Catalog.PopupFoundInvalidWordNickname, null);
                    reset();
                }
                else if(errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    reset();
                }
                else
                {
                    hideRequestPopup();

                    // A usable nickname moves to PIN entry with confirmation. If it is not usable
                    // and belongs to a web user, any button on the popup returns to nickname
                    // entry. Otherwise it is offered for reactivation, and only the positive
                    // button accepts it.
                    if (ozSettingActivationViewModel.isUsableNickname())
                    {
                        Popup.show(Popup.Catalog.PopupUsableNickname, null);

                        goUIPhase(UIPhase.RequestActivate);
                    }
                    else
                    {
                        if(ozSettingActivationViewModel.isWebUserNickname())
                        {
                            Popup.show(Popup.Catalog.PopupWebUserNickname, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    goUIPhase(UIPhase.RequestCheckNickname);
                                }
                            });
                        }
                        else
                        {
                            Popup.show(Popup.Catalog.PopupReactivatedNickname, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if(which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        mIsReactivate = true;
                                        goUIPhase(UIPhase.RequestReActivate);
                                    }
                                    else
                                    {
                                        goUIPhase(UIPhase.RequestCheckNickname);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                mTimeoutCount++;

                if (mTimeoutCount >= 3)
                {
                    request.setRetry(false);

                    Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);

                    reset();
                }
            }

            @Override
            public void onCancel(NetworkRequest request)
            {
                reset();
            }

            // Goes back to nickname entry rather than to the first phase, so the verified address
            // is kept.
            private void reset()
            {
                hideRequestPopup();
                goUIPhase(UIPhase.RequestCheckNickname);
            }
        });

        request.start();

        mLastRequest = request;

        return request.isRequest();
    }

    /**
     * Submits the PIN with the reactivation flag and, on success, chains into requestActivate.
     * Unlike the earlier steps, errors and timeouts only hide the dialog and keep the phase, so
     * the user can fix the PIN and press next again.
     */
    private void requestRegister()
    {
        if (mLastRequest != null && (mLastRequest.getClass() == RegisterRequest.class) && mLastRequest.isRunning())
        {
            return;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Register");
        RegisterRequest request = new RegisterRequest(true, new NetworkRequest.NetworkRequestListener()
        {
            private int mTimeoutCount = 0;

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (getActivity() == null)
                {
                    return;
                }

                if(errorCode == OZFViewModelErrorCode.WrongSignInValue)
                {
                    Popup.show(Popup.Catalog.PopupWrongNicknamePIN, null);
                    hideRequestPopup();
                }
                else if(errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    hideRequestPopup();
                }
                else
                {
                    // requestActivate cancels the register request, which is still mLastRequest,
                    // before it stores the activation request.
                    requestActivate();
                    goUIPhase(UIPhase.RequestActivate);
                }
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                mTimeoutCount++;

                if (mTimeoutCount >= 3)
                {
                    request.setRetry(false);

                    Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);

                    hideRequestPopup();
                }
            }

            @Override
            public void onCancel(NetworkRequest request)
            {
                hideRequestPopup();
            }
        });

        request.start();

        mLastRequest = request;

        // Shown here rather than by the caller. The dialog stays open through requestActivate
        // until a listener hides it or the screen is replaced.
        showRequestPopup();
    }

    /**
     * Activates the account with mNickname and mPIN. Success broadcasts the finish move; any error
     * shows a popup and returns to the settings screen.
     */
    private void requestActivate()
    {
        if (mLastRequest != null && (mLastRequest.getClass() == ActivateRequest.class) && mLastRequest.isRunning())
        {
            return;
        }

        if (mLastRequest != null)
        {
            mLastRequest.cancel();
        }

        Log.d(TAG, "request Activate");
        ActivateRequest request = new ActivateRequest(true, new NetworkRequest.NetworkRequestListener()
        {
            private int mTimeoutCount = 0;

            @Override
            public void onResponse(NetworkRequest request, OZFViewModelErrorCode errorCode)
            {
                if (getActivity() == null)
                {
                    return;
                }

                if(errorCode != OZFViewModelErrorCode.None)
                {
                    Popup.show(Popup.Catalog.Error, null);
                    hideRequestPopup();
                    moveToBack();
                }
                else
                {
                    // Passes MOVE_SETTING_ACTIVATE_FINISH so the host activity can leave this
                    // screen after activation.
                    Intent intent = new Intent(Global.Broadcast.move);
                    intent.putExtra("serial", MainActivity.MOVE_SETTING_ACTIVATE_FINISH);
                    getActivity().sendBroadcast(intent);
                }
            }

            @Override
            public void onTimeout(NetworkRequest request)
            {
                mTimeoutCount++;

                // On the third timeout retries stop and only the dialog is hidden; the phase is
                // left unchanged.
                if (mTimeoutCount >= 3)
                {
                    request.setRetry(false);

                    Popup.show(Popup.Catalog.PopupRequestTimeoutNotRetry, null);

                    hideRequestPopup();
                }
            }

            @Override
            public void onCancel(NetworkRequest request)
            {
                hideRequestPopup();
            }
        });

        request.start();

        mLastRequest = request;
    }

    /**
     * Connects the email view model's callback to NetworkRequest. request() makes this object the
     * delegate before calling the view model, so the callback for that call reaches it.
     */
    private class CheckEmailRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        public CheckEmailRequest(boolean enabledRetry, NetworkRequestListener listener)
        {
            super(enabledRetry, listener);
        }

        @Override
        protected void request()
        {
            final OZFSettingActivationEmailViewModel viewModel = (OZFSettingActivationEmailViewModel) ozSettingActivationViewModel;
            viewModel.setDelegate(this);
            viewModel.requestEmailInformation();
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            // Ignores callbacks from any other view model instance, including every callback after
            // onDestroy nulls the field, and callbacks that arrive after this request has stopped
            // running.
            if (viewModel != ozSettingActivationViewModel || !isRunning())
            {
                return;
            }

            dispatchResponse(errorCode);
        }
    }

    /**
     * Sends the code through the email or SMS view model according to the mode. mIsRequest records
     * whether the view model accepted the request.
     */
    private class AuthCodeRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        private boolean mIsRequest = false;

        public AuthCodeRequest(boolean enabledRetry, NetworkRequestListener listener)
        {
            super(enabledRetry, listener);
        }

        @Override
        protected void request()
        {
            if (mIsActivateEmail)
            {
                if (mEmail == null || mEmail.trim().isEmpty())
                {
                    // A blank address leaves mIsRequest false and skips the view model call
                    // entirely.
                    mIsRequest = false;
                    return;
                }

                OZFSettingActivationEmailViewModel viewModel = (OZFSettingActivationEmailViewModel) ozSettingActivationViewModel;
                viewModel.setDelegate(this);
                mIsRequest = viewModel.requestSendAuthenticationCodeToEmail(mEmail);
            }
            else
            {
                if (mPhone == null || mPhone.trim().isEmpty())
                {
                    mIsRequest = false;
                    return;
                }

                OZFSettingActivationSMSViewModel viewModel = (OZFSettingActivationSMSViewModel) ozSettingActivationViewModel;
                viewModel.setDelegate(this);
                mIsRequest = viewModel.requestSendAuthenticationCodeToPhoneNumber(mPhone);
            }

            // A request the view model refused is cancelled at once instead of waiting for a
            // callback.
            if (!mIsRequest)
            {
                cancel();
            }
        }

        @Override
        protected void cleanup()
        {
            // Resets the flag, so isRequest reports false after cleanup.
            mIsRequest = false;
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            if (viewModel != ozSettingActivationViewModel || !isRunning())
            {
                return;
            }

            dispatchResponse(errorCode);
        }

        public boolean isRequest()
        {
            return mIsRequest;
        }
    }

    private class CheckNicknameRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        private boolean mIsRequest = false;

        public CheckNicknameRequest(boolean enabledRetry, NetworkRequestListener listener)
        {
            super(enabledRetry, listener);
        }

        @Override
        protected void request()
        {
            // Clears the reactivation flag on every check, so only a later confirmation can set it
            // again.
            mIsReactivate = false;
            final OZFSettingActivationViewModel viewModel = ozSettingActivationViewModel;
            viewModel.setDelegate(this);
            // mIsRequest holds the view model's answer on whether the check was sent; false
            // cancels this request.
            mIsRequest = ozSettingActivationViewModel.requestUsableNickname(mNickname);
            if (!mIsRequest)
            {
                cancel();
            }
        }

        @Override
        protected void cleanup()
        {
            mIsRequest = false;
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            if (viewModel != ozSettingActivationViewModel || !isRunning())
            {
                return;
            }

            dispatchResponse(errorCode);
        }

        public boolean isRequest()
        {
            return mIsRequest;
        }
    }

    private class RegisterRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        public RegisterRequest(boolean enabledRetry, NetworkRequestListener listener)
        {
            super(enabledRetry, listener);
        }

        @Override
        protected void request()
        {
            final OZFSettingActivationViewModel viewModel = ozSettingActivationViewModel;
            viewModel.setDelegate(this);
            // Passes the PIN together with mIsReactivate, which RequestReActivate relies on to
            // skip the confirmation field.
            viewModel.requestConfirmNicknamePINisReactivate(mPIN, mIsReactivate);
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            if (viewModel != ozSettingActivationViewModel || !isRunning())
            {
                return;
            }

            dispatchResponse(errorCode);
        }
    }

    private class ActivateRequest extends NetworkRequest implements OZFViewModelDelegate
    {
        public ActivateRequest(boolean enabledRetry, NetworkRequestListener listener)
        {
            super(enabledRetry,listener);
        }

        @Override
        protected void request()
        {
            final OZFSettingActivationViewModel viewModel = ozSettingActivationViewModel;
            viewModel.setDelegate(this);
            // Sends the nickname and PIN that the earlier steps stored in the fragment's fields.
            viewModel.requestActivationClientUserNicknamePIN(mNickname, mPIN);
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        public void didUpdateViewModelWithErrorCode(OZFViewModel viewModel, OZFViewModelErrorCode errorCode)
        {
            if (viewModel != ozSettingActivationViewModel || !isRunning())
            {
                return;
            }

            dispatchResponse(errorCode);
        }
    }
}
