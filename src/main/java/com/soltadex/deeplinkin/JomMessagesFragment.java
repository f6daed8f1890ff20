package com.soltadex.deeplinkin;

import android.view.View;

import com.smart.framework.SmartFragment;

/**
 * The home screen's conversations.
 */
public class JomMessagesFragment extends SmartFragment {

    @Override
    public int setLayoutId() {
        return R.layout.jom_screen;
    }

    @Override
    public View setLayoutView() {
        return null;
    }

    @Override
    public void initComponents(View root) {
    }

    @Override
    public void prepareViews(View root) {
    }

    @Override
    public void setActionListeners(View root) {
    }
}
