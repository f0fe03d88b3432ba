/*
 * Shows the teacher login form, a login field and a PIN field taken from main_activity2_fragment,
 * and returns their text through getters. The login field is prefilled with the username stored in
 * AppPrefs when one exists, and it gets focus each time the fragment resumes.
 */
package com.pelrelio.teacher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.AppPrefs;
import com.google.android.material.textfield.TextInputEditText;

public class LoginFragment extends Fragment {
    TextInputEditText pinField = null;
    private LoginViewModel viewModel;
    TextInputEditText teacherLoginField = null;

    /**
     * Both getters need onCreateView to have run, since the fields stay null until then; the text
     * is returned as typed, without trimming.
     */
    public String getPin() {
        return this.pinField.getText().toString();
    }

    public String getTeacherLogin() {
        return this.teacherLoginField.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.teacherLoginField.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        // Runs after onCreateView, so the login field already exists; an empty stored username
        // leaves the field as it is.
        if (!AppPrefs.getInstance(getActivity()).getUsername().isEmpty()) {
            this.teacherLoginField.setText(AppPrefs.getInstance(getActivity()).getUsername());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.main_activity2_fragment, container, false);
        this.teacherLoginField = view.findViewById(R.id.teacherlogin);
        this.pinField = view.findViewById(R.id.enterpin);
        return view;
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }
}
