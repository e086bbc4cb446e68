/*
 * Shows an exit confirmation as a DialogFragment and reports the user's choice through an
 * ExitListener. newInstance stores msg and position in the arguments Bundle, and onCreate reads
 * them back so they are available again when the fragment is recreated. onCreateView fills in the
 * message and wires both buttons. setMsgListener must be called before either button is tapped,
 * since both handlers call the listener directly.
 */
package com.brivotia.gyb.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivotia.gyb.R;
import com.brivotia.gyb.interfaces.ExitListener;

/**
 * 继承DialogFragment的Dialog，确认退出和取消退出的操作
 */

public class ExitDialog extends DialogFragment{ private View rootView;
    private TextView tvMsg,tvAffirm,tvCancle;
    private ExitListener mExitListener;
    private String msg;
    private int position;

    public static ExitDialog newInstance(String msg, int position){
        ExitDialog exitDialog = new ExitDialog();
        Bundle args = new Bundle();
        args.putString("msg",msg);
        args.putInt("position",position);
        exitDialog.setArguments(args);
        return exitDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments msg stays null and position stays 0.
        if(bundle != null){
            msg = bundle.getString("msg");
            position = bundle.getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to run before content is set, and onCreateView runs before the
        // returned view becomes the dialog's content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//用自定义的title
        setCancelable(false);
        rootView = inflater.inflate(R.layout.dialog_exit,container);
        tvMsg = rootView.findViewById(R.id.tv_message);
        tvAffirm = rootView.findViewById(R.id.tv_confirm);
        tvCancle = rootView.findViewById(R.id.tv_cancle);

        // An empty or missing msg keeps the text from the layout.
        if(!TextUtils.isEmpty(msg)){
            tvMsg.setText(msg);
        }
        tvAffirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm reports true and cancel reports false, both with the position stored in
                // the arguments, then the dialog is dismissed.
                mExitListener.onExitResult(position,true);
                dismiss();
            }
        });
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExitListener.onExitResult(position,false);
                dismiss();
            }
        });

        return rootView;
    }

    public void setMsgListener(ExitListener exitListener){
        this.mExitListener = exitListener;
    }
}
