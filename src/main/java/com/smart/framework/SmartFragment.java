package com.smart.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every fragment: its view is setLayoutView(), or else the layout of setLayoutId(),
 * then initComponents, prepareViews and setActionListeners run on it.
 */
public abstract class SmartFragment extends Fragment {

    public abstract int setLayoutId();

    public abstract View setLayoutView();

    public abstract void initComponents(View root);

    public abstract void prepareViews(View root);

    public abstract void setActionListeners(View root);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = setLayoutView();
        if (root == null) {
            root = inflater.inflate(setLayoutId(), container, false);
        }
        initComponents(root);
        prepareViews(root);
        setActionListeners(root);
        return root;
    }
}
