/*
 * Shows the error layout and sends clicks on both its retry button and its network-check text to
 * the one listener given to newInstance.
 */
package com.soldefen.toy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mastervpn.lite.R;

public class ErrorFragment extends Fragment {

    private View.OnClickListener  listener;
    private Button retryButton;
    private TextView errorTextView;

    /**
     * The listener is kept only in a field, not in the arguments Bundle, so only instances made
     * through this factory receive it.
     */
    public static ErrorFragment newInstance(View.OnClickListener listener) {
        ErrorFragment fragment = new ErrorFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_error, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        retryButton = (Button)view.findViewById(R.id.retry);
        errorTextView = (TextView) view.findViewById(R.id.tv_error_check_network);
        errorTextView.setOnClickListener(listener);
        retryButton.setOnClickListener(listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both views and the field drop the listener, so the fragment holds no callback once its
        // view is destroyed.
        retryButton.setOnClickListener(null);
        errorTextView.setOnClickListener(null);
        listener = null;
    }
}
