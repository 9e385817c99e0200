/*
 * Builds a title-less dialog once, in the constructor, fills in the account name and forwards its
 * two buttons' clicks to listeners. The click handlers read the listener fields only when clicked,
 * so listeners may be set or replaced after construction. The caller shows and dismisses the
 * dialog, which a touch outside it does not close.
 */
package com.landeza.window;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sdk.thirdproject.R;

/**
 * The "welcome back" view of an auto-login: the account's name, a switch-account and a
 * bind-e-mail button, shown at the top of the login screen.
 */
public class SwitchViewManager {
	private Dialog mDialog;
	/**
	 * Null until a setter runs; a click with no listener does nothing.
	 */
	private BindEmailClickListener mBindEmailClickListener;
	private SwitchAccountClickListener mSwitchAccountClickListener;

	public interface BindEmailClickListener {
		void click();
	}

	public interface SwitchAccountClickListener {
		void click();
	}

	public SwitchViewManager(Context context, boolean isLandscape, String uname) {
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must have tv_uname, btn_bind and btn_switch views, which are looked up right
		// below.
		mDialog.setContentView(R.layout.landeza_switch_v);
		mDialog.setCanceledOnTouchOutside(false);
		((TextView) mDialog.findViewById(R.id.tv_uname)).setText(uname);
		mDialog.findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBindEmailClickListener != null) {
					mBindEmailClickListener.click();
				}
			}
		});
		mDialog.findViewById(R.id.btn_switch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSwitchAccountClickListener != null) {
					mSwitchAccountClickListener.click();
				}
			}
		});
		Window win = mDialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Landscape adds horizontal centering to the top placement; portrait uses top gravity
		// alone.
		lp.gravity = isLandscape ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.TOP;
		win.setAttributes(lp);
	}

	public void showView() {
		mDialog.show();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public void setOnBindEmailClickListener(BindEmailClickListener listener) {
		mBindEmailClickListener = listener;
	}

	public void setOnSwitchAccountClickListener(SwitchAccountClickListener listener) {
		mSwitchAccountClickListener = listener;
	}
}
