/*
 * Shows the settings screen as an untitled, full-screen dialog whose content is a bare frame, and
 * adds a SettingsFragment to that frame as a child fragment.
 */
package com.elneria.painrelief.pro;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The Settings tab: a full-screen dialog holding the settings screen. presenter is the shown
 * SettingsFragment, and null while the dialog is closed.
 */
public class SettingsDialog extends DialogFragment {

    public SettingsFragment presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        // The child transaction below needs a container id, so the frame gets a generated unique
        // one.
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new SettingsFragment();
        // commitNow attaches the fragment before onViewCreated returns, so presenter is usable at
        // once.
        getChildFragmentManager().beginTransaction().add(view.getId(), presenter).commitNow();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent tears the view down, so nothing reaches a fragment whose view
        // is going away.
        presenter = null;
        super.onDestroyView();
    }
}
