/*
 * Builds the expanded menu view of a floating window as a singleton. Once it has a list of
 * FloatItems and a name-to-action map, it inflates one of four layouts chosen by item count and
 * binds each item's button icon and label. A click looks up the item name in itemActionMap and
 * passes the action string to the registered OnItemClickListener. setItemList and setItemAction
 * must be called before loadViews.
 */
package com.landeza.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sdk.thirdproject.R;
import com.landeza.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BigViewFactory extends RelativeLayout implements View.OnClickListener {
	private Context mContext;
	private static BigViewFactory mInstance;
	private LayoutInflater mLayoutInflater;
	/**
	 * This maps item names to drawable resource names, and a name missing here gives
	 * ResourceUtil.getDrawableId a null lookup.
	 */
	Map<String, String> mIconNameMap = new HashMap<String, String>();
	private List<FloatItem> mFloatItemList;
	/**
	 * Its keys must match the item names "Account", "Help", "FB fans" and "News" for onClick to
	 * find an action.
	 */
	Map<String, String> itemActionMap;

	private BigViewFactory(Context context) {
		super(context);
		mContext = context;
		mIconNameMap.put("Account", "account");
		mIconNameMap.put("FB fans", "fb_fans");
		mIconNameMap.put("Help", "help");
		mIconNameMap.put("News", "news");
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	private BigViewFactory(Context context, String[] items) {
		super(context);
		mContext = context;
	}

	/**
	 * The context from the first call is kept, and contexts passed in later calls are ignored.
	 */
	public static BigViewFactory getInstance(Context context) {
		if (mInstance == null) {
			synchronized (BigViewFactory.class) {
				if (mInstance == null) {
					mInstance = new BigViewFactory(context);
				}
			}
		}
		return mInstance;
	}

	public void setItemList(List<FloatItem> itemList) {
		this.mFloatItemList = itemList;
	}

	public void setItemAction(Map<String, String> itemAction) {
		this.itemActionMap = itemAction;
	}

	/**
	 * 创建bigview
	 * 
	 * @return
	 */
	public View loadViews() {
		// Both an empty list and an empty map are rejected, not just null.
		if (mFloatItemList == null || mFloatItemList.size() == 0) {
			throw new IllegalArgumentException("itemList should not be null!");
		}
		if (itemActionMap == null || itemActionMap.size() == 0) {
			throw new IllegalArgumentException(
					"itemActionMap should not be null!");
		}

		return creatView();
	}

	private View creatView() {
		View bigView = null;
		// 根据数量的多少来创建bigview
		switch (mFloatItemList.size()) {
		case 1:
			bigView = mLayoutInflater.inflate(R.layout.landeza_bv1, null);
			break;
		case 2:
			bigView = mLayoutInflater.inflate(R.layout.landeza_bv2, null);
			break;
		case 3:
			bigView = mLayoutInflater.inflate(R.layout.landeza_bv3, null);
			break;
		case 4:
			bigView = mLayoutInflater.inflate(R.layout.landeza_bv4, null);
			break;
		}

		// 绑定数据
		for (int i = 0; i < mFloatItemList.size(); i++) {
			// Each layout must hold views tagged btn_0 through btn_(n-1) and tv_0 through
			// tv_(n-1); for example, 3 items use landeza_bv3 with btn_0 to btn_2.
			Button btn = (Button) bigView
					.findViewWithTag("btn_" + i);
			// 设置tag 点击事件
			btn.setTag(mFloatItemList.get(i).getName());

			int id = ResourceUtil.getDrawableId(mContext,
					mIconNameMap.get(mFloatItemList.get(i).getName()));
			btn.setBackgroundResource(id);
			btn.setOnClickListener(this);
			TextView tv = (TextView) bigView.findViewWithTag("tv_" + i);
			tv.setText(mFloatItemList.get(i).getName());
		}
		return bigView;
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// A tag other than the four known names leaves returnAction null, and the listener is
		// still called with that null.
		String returnAction = null;
		if (tag.equals("Account")) {
			returnAction = itemActionMap.get("Account");
		} else if (tag.equals("Help")) {
			returnAction = itemActionMap.get("Help");
		} else if (tag.equals("FB fans")) {
			returnAction = itemActionMap.get("FB fans");
		} else if (tag.equals("News")) {
			returnAction = itemActionMap.get("News");
		}
		if (mOnItemClickListener != null) {
			mOnItemClickListener.click(returnAction);
		}
	}

	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		void click(String returnAction);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}
}
