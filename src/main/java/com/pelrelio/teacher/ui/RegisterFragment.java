/*
 * Shows the registration form from register_fragment: an email field, a start button and two check
 * items for the terms and the privacy policy. The two acceptance flags change only through
 * setTermsAccepted and setPrivacyAccepted, called from outside. Tapping a check item or its label
 * just asks MainActivity2 to show the terms or privacy text. updateStartButton enables the button
 * and the email field only while both flags are true, and onCreateView reapplies the stored flags
 * so a new view matches them.
 */
package com.pelrelio.teacher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.MainActivity2;
import com.google.android.material.textfield.TextInputEditText;

public class RegisterFragment extends Fragment {
    public TextInputEditText emailField = null;
    private Button startButton;
    private CheckedTextView termsCheck;
    /**
     * Both acceptance flags are fields so they outlive the view and can be applied again when it
     * is rebuilt.
     */
    private boolean termsAccepted = false;
    private CheckedTextView privacyCheck;
    private boolean privacyAccepted = false;
    private LoginViewModel viewModel;

    @Override
    public void onResume() {
        super.onResume();
    }

    // Actualiza el boton de accion si el checkbox ha sido checkeado o no
    private void updateStartButton() {
        // Both flags true enable the form. Otherwise the email text is cleared as well as
        // disabled, so withdrawing either acceptance discards a typed address. For example, terms
        // true and privacy false leave the button disabled and show the errormail hint.
        if (this.privacyAccepted && this.termsAccepted) {
            this.startButton.setBackgroundResource(R.drawable.change_color_item_inicio);
            this.startButton.setEnabled(true);
            this.emailField.setEnabled(true);
            this.emailField.setHint("");
            return;
        }
        this.startButton.setBackgroundResource(R.drawable.change_color_item_inicio_disabled);
        this.startButton.setEnabled(false);
        this.emailField.setEnabled(false);
        this.emailField.setText("");
        this.emailField.setHint(R.string.errormail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
    }

    public void setPrivacyAccepted(boolean checked) {
        try {
            // The flag is stored before any view access, so a call made before onCreateView still
            // records it. The null startButton then makes updateStartButton throw, which the catch
            // ignores, and onCreateView applies the flag later.
            this.privacyAccepted = checked;
            if (this.privacyCheck != null) {
                this.privacyCheck.setChecked(checked);
                if (checked) {
                    this.privacyCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_checked, 0, 0, 0);
                } else {
                    this.privacyCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_unchecked, 0, 0, 0);
                }
            }
            updateStartButton();
        } catch (Exception e) {
        }
    }

    public void setTermsAccepted(boolean checked) {
        try {
            // Same order as setPrivacyAccepted: store the flag, update the check item if it
            // exists, then refresh the button.
            this.termsAccepted = checked;
            if (this.termsCheck != null) {
                this.termsCheck.setChecked(checked);
                if (checked) {
                    this.termsCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_checked, 0, 0, 0);
                } else {
                    this.termsCheck.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.round_unchecked, 0, 0, 0);
                }
            }
            updateStartButton();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.register_fragment, container, false);
        this.emailField = view.findViewById(R.id.teacherlogin);
        this.startButton = view.findViewById(R.id.btnStart);
        // Shows the errormail hint when the layout starts the field disabled; the setter calls at
        // the end of this method set the final state anyway.
        if (!this.emailField.isEnabled()) {
            this.emailField.setHint(R.string.errormail);
        }
        TextView labelTerms = view.findViewById(R.id.labelTerms);
        if (labelTerms != null) {
            labelTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the host is not MainActivity2 or the fragment is detached, the cast or
                    // call fails and the click is ignored.
                    try {
                        ((MainActivity2) RegisterFragment.this.getActivity()).showTerms(true);
                    } catch (Exception e) {
                    }
                }
            });
        }
        TextView labelPrivacy = view.findViewById(R.id.labelPrivacy);
        if (labelPrivacy != null) {
            labelPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) RegisterFragment.this.getActivity()).showPrivacy(true);
                    } catch (Exception e) {
                    }
                }
            });
        }
        this.termsCheck = view.findViewById(R.id.chTerms);
        if (this.termsCheck != null) {
            // Tapping the check item does not toggle it; like the label, it only opens the terms,
            // and its checked state follows setTermsAccepted.
            this.termsCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) RegisterFragment.this.getActivity()).showTerms(true);
                    } catch (Exception e) {
                    }
                }
            });
        }
        this.privacyCheck = view.findViewById(R.id.chPrivacy);
        if (this.privacyCheck != null) {
            // Opens the privacy text; the checked state follows setPrivacyAccepted, not the tap.
            this.privacyCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((MainActivity2) RegisterFragment.this.getActivity()).showPrivacy(true);
                    } catch (Exception e) {
                    }
                }
            });
        }
        // Acceptances set before the view existed are shown now.
        setTermsAccepted(this.termsAccepted);
        setPrivacyAccepted(this.privacyAccepted);
        return view;
    }

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    public String getEmail() {
        // Trims before lowercasing, so "  AbC " becomes "abc"; this needs onCreateView to have
        // run, since emailField is null before then.
        return this.emailField.getText().toString().trim().toLowerCase();
    }
}
