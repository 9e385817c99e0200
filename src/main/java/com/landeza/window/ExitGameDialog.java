/*
 * Builds a non-cancelable dialog from an inflated layout: the Builder inflates the view, sets
 * click listeners on its children and converts sizes from dp, and build picks the themed
 * constructor only when a style was given. onCreate then attaches the layout and centers the
 * window at those sizes.
 */
package com.landeza.window;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.landeza.util.CommonUtils;

/**
 * The exit confirmation: a layout with its own buttons, at the size the builder gives.
 */
public class ExitGameDialog extends Dialog {
	private View mView;
	private int mWidth, mHeight;

	private ExitGameDialog(Builder builder) {
		super(builder.activity);
		init(builder);
	}

	private ExitGameDialog(Builder builder, int resStyle) {
		super(builder.activity, resStyle);
		init(builder);
	}

	private void init(Builder builder) {
		mView = builder.view;
		mWidth = builder.width;
		mHeight = builder.height;
	}

	public static final class Builder {
		private View view;
		private int width, height;
		private Activity activity;
		/**
		 * -1 means no style was set, so build uses the constructor with the default theme.
		 */
		private int resStyle = -1;

		public Builder(Activity context) {
			this.activity = context;
		}

		public Builder view(int resView) {
			view = LayoutInflater.from(activity).inflate(resView, null);
			return this;
		}

		public Builder heightdp(int val) {
			height = CommonUtils.dip2px(activity, val);
			return this;
		}

		public Builder widthdp(int val) {
			width = CommonUtils.dip2px(activity, val);
			return this;
		}

		public Builder style(int resStyle) {
			this.resStyle = resStyle;
			return this;
		}

		/**
		 * view must be called before this, since the listener is set on a child of the inflated
		 * layout.
		 */
		public Builder addViewOnclick(int viewRes, View.OnClickListener listener) {
			view.findViewById(viewRes).setOnClickListener(listener);
			return this;
		}

		public ExitGameDialog build() {
			if (resStyle != -1) {
				return new ExitGameDialog(this, resStyle);
			} else {
				return new ExitGameDialog(this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is attached here, so the size and gravity below apply once the dialog is
		// first shown.
		setContentView(mView);
		// Back presses do not close it; only the layout's own buttons can.
		setCancelable(false);
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = mWidth;
		// A width or height the builder never set stays 0 and is written to the window as is.
		lp.height = mHeight;
		win.setAttributes(lp);
	}
}
