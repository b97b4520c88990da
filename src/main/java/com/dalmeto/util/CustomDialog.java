/*
 * Shows a one-message dialog with an OK button and an optional Cancel button, and reports the
 * button pressed, or a cancel by back key or outside touch, to an AlertDialogOnClick together with
 * the caller's type value. Calls made off the main thread are posted to a main-looper Handler as a
 * Holder and replayed there through the three-argument showMyAlertDialog, which always uses the
 * system-alert window type and takes its style from AppConfig. Every show builds a new AlertDialog
 * into mAlertDialog, and dismiss and isshowing act on the latest one.
 */
package com.dalmeto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.system.context.AppConfig;

public class CustomDialog {

    /**
     * The first argument passed to myOnClick: 1 for OK, 2 for Cancel and 3 for a cancel by back
     * key or outside touch.
     */
    public final static int OK_CLICK = 1;
    public final static int CANCEL_CLICK = 2;
    public final static int BACK_CLICK = 3;

    /**
     * Not read by the dialog itself; it is handed back unchanged as the second argument of every
     * callback.
     */
    private int mType;

    /**
     * The message is a resource id, because it is shown through TextView.setText(int).
     */
    public int getMsg() {
        return mMsg;
    }

    public void setMsg(int msg) {
        this.mMsg = msg;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    private Context mContext;
    private int mMsg;
    private AlertDialog mAlertDialog;
    private AlertDialogOnClick mClickListener;

    public CustomDialog(Context context, int msg, AlertDialogOnClick alertDialogOnClick) {
        mContext = context;
        mClickListener = alertDialogOnClick;
        mMsg = msg;
    }

    public CustomDialog(Context context, int msg, int type, AlertDialogOnClick alertDialogOnClick) {
        this(context, msg, alertDialogOnClick);
        this.mType = type;
    }

    public void showMyAlertDialog() {
        showMyAlertDialog(true);
    }

    /**
     * Replays a show requested off the main thread. Only the cancel-visibility and outside-touch
     * flags travel in the Holder; the system-alert type is forced to true, the style comes from
     * AppConfig, and the four-argument overload's cartoon choice and text size are lost.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            Holder holder = (Holder) msg.obj;
            showMyAlertDialog(holder.mIsShowCancel, holder.mIsOutSideTouch, true);
        };
    };

    private class Holder {
        public boolean mIsShowCancel;
        public boolean mIsOutSideTouch;
    }

    public void showMyAlertDialog(final boolean mIsShowCancel, final boolean mIsOutSideTouch,
            final boolean isSysAlertType) {

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Message msg = Message.obtain();
            Holder holder = new Holder();
            holder.mIsOutSideTouch = mIsOutSideTouch;
            holder.mIsShowCancel = mIsShowCancel;
            msg.obj = holder;
            mainThreadHandler.sendMessage(msg);
            return;
        }

        // The dialog is created fresh on each show, so an earlier one still on screen is no longer
        // reachable through dismiss.
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.setCanceledOnTouchOutside(mIsOutSideTouch);

        Window window = mAlertDialog.getWindow();

        if (isSysAlertType) {
            // A window of this type can appear over other apps, and adding it needs the
            // system-alert-window permission.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        // setContentView is called after show, because AlertDialog installs its own layout when it
        // is first shown and would otherwise replace the custom one.
        mAlertDialog.show();

        // Picks the cartoon layout with black text or the business layout; both must hold the
        // mydialog_ok, mydialog_cancel and mydialog_message views.
        boolean isCartoon = AppConfig.getInstance().getEnableCartoonStyle();

        if (isCartoon) {
            window.setContentView(R.layout.mydialog_layout);
        } else {
            window.setContentView(R.layout.businessdialog);
        }

        Button ivOk = (Button) window.findViewById(R.id.mydialog_ok);
        Button ivCancel = (Button) window.findViewById(R.id.mydialog_cancel);
        if (!mIsShowCancel) {
            ivCancel.setVisibility(View.GONE);
        }
        TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
        tv.setText(mMsg);
        if (isCartoon) {
            tv.setTextColor(Color.BLACK);
        }

        // Each button reports to the listener first and then dismisses; a null listener just
        // dismisses.
        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(OK_CLICK, mType);
                }
                dismiss();
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(CANCEL_CLICK, mType);
                }
                dismiss();
            }
        });

        // This fires for a back press, and for an outside touch when mIsOutSideTouch allows it,
        // reporting BACK_CLICK. It does not fire for the button-driven dismiss calls.
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(BACK_CLICK, mType);
                }
                dismiss();
            }
        });
    }

    public void showMyAlertDialog(boolean mIsShowCancel) {
        showMyAlertDialog(mIsShowCancel, true, true);
    }

    /**
     * Throws if no show has run on the main thread yet, since mAlertDialog is still null then.
     */
    public void dismiss() {
        mAlertDialog.dismiss();
    }

    public boolean isshowing() {
        return mAlertDialog.isShowing();
    }

    public interface AlertDialogOnClick {
        public void myOnClick(int i, int type);
    }

    /**
     * Shows the business layout with Cancel visible, as a system alert that can be cancelled by an
     * outside touch.
     */
    public void showBusinessAlertDialog() {
        showMyAlertDialog(true, true, true, false);
    }

    /**
     * Works like the three-argument form, but the caller chooses the layout and the message is set
     * at text size 20.
     */
    public void showMyAlertDialog(final boolean mIsShowCancel, final boolean mIsOutSideTouch,
            final boolean isSysAlertType, boolean isCartoon) {

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Message msg = Message.obtain();
            Holder holder = new Holder();
            holder.mIsOutSideTouch = mIsOutSideTouch;
            holder.mIsShowCancel = mIsShowCancel;
            msg.obj = holder;
            mainThreadHandler.sendMessage(msg);
            return;
        }

        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.setCanceledOnTouchOutside(mIsOutSideTouch);

        Window window = mAlertDialog.getWindow();

        if (isSysAlertType) {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        mAlertDialog.show();

        if (isCartoon) {
            window.setContentView(R.layout.mydialog_layout);
        } else {
            window.setContentView(R.layout.businessdialog);
        }

        Button ivOk = (Button) window.findViewById(R.id.mydialog_ok);
        Button ivCancel = (Button) window.findViewById(R.id.mydialog_cancel);
        if (!mIsShowCancel) {
            ivCancel.setVisibility(View.GONE);
        }
        TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
        tv.setText(mMsg);
        if (isCartoon) {
            tv.setTextColor(Color.BLACK);
        }
        tv.setTextSize(20);

        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(OK_CLICK, mType);
                }
                dismiss();
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View mView) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(CANCEL_CLICK, mType);
                }
                dismiss();
            }
        });

        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mClickListener) {
                    mClickListener.myOnClick(BACK_CLICK, mType);
                }
                dismiss();
            }
        });
    }
}
