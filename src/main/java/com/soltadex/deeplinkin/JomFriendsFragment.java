package com.soltadex.deeplinkin;

import android.view.View;

import com.smart.framework.SmartFragment;

/**
 * The home screen's friends: the viewer's friends (0), the requests waiting for the viewer (1) and those the viewer sent (2).
 */
public class JomFriendsFragment extends SmartFragment {

    private boolean approvalPending;

    public JomFriendsFragment() {
    }

    public JomFriendsFragment(boolean approvalPending) {
        this.approvalPending = approvalPending;
    }

    public void setApprovalPending(boolean approvalPending) {
        this.approvalPending = approvalPending;
    }

    public void update(int mode) {
    }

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
