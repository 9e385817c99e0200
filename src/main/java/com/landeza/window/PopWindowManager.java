/*
 * Shows a floating button over an Activity. It first fetches its menu entries over HTTP, then
 * shows a small draggable ball in a PopupWindow. Tapping the ball opens a menu window, or, when
 * there is only one item, swaps the ball window's own content for the menu, and the menu later
 * collapses back. A Handler posts delayed messages that hide the ball half off the left edge,
 * collapse the menu and re-show the ball; user actions cancel pending messages through removeTimer
 * before scheduling new ones. The window position in mFloatWindowX/mFloatWindowY is shared by
 * touch handling, menu opening and closing, and the dismiss listeners. The required order is
 * constructor, initItems, then on success addItem, initViewsAndDatas, initEvents and show, because
 * show needs the sizes, rootView and views that initViewsAndDatas sets.
 */
package com.landeza.window;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.sdk.LandezaSDK;
import com.landeza.util.AnimatorUtils;
import com.landeza.util.CommonUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.LandezaToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PopWindowManager {

    /**
     * Message codes handled by mTimeHandler; removeTimer clears all three, so no stale message
     * fires after a new gesture.
     */
    private static final int HIDE_SMALL_VIEW = 1;
    private static final int HIDE_BIG_VIEW = 2;
    private static final int SHOW_SMALL_VIEW = 3;

    /**
     * Delays in milliseconds: the ball slides half away 2 s after it is shown or released, the
     * menu collapses after 4 s, and the ball reappears 200 ms after the menu closes.
     */
    private static final int HIDE_SMALL_TIME = 2000;
    private static final int HIDE_BIG_TIME = 4000;
    private static final int SHOW_SMALL_TIME = 200;

    /**
     * Close strip shown at the bottom during a long press. Null means it is not showing:
     * showCloseWindow builds it only then, and the touch release after a long press sets it back
     * to null.
     */
    private RelativeLayout mCloseView;
    private PopupWindow mPopupCloseWindow;

    /**
     * mPopupFloatBall holds the small ball, and also the expanded view in single-item mode;
     * mPopupFloatMenu holds the menu when there are two to four items.
     */
    private PopupWindow mPopupFloatBall;
    private PopupWindow mPopupFloatMenu;

    private Button btn_big;
    private Button btn_small;
    private Button btn_close;

    private AnimatorUtils mAnimatorUtils;

    private View mSmallView;
    private View mBigView;

    /**
     * Top-left corner of the ball window in pixels, relative to the decor view. X is reset to 0
     * whenever the ball is placed or released, so the ball always docks on the left; Y is kept
     * across menu open and close.
     */
    private int mFloatWindowX;
    private int mFloatWindowY;

    /**
     * True only while a drag has placed the window at X > 0; when false, dealWithOnTouchEvent
     * returns false so the Button still handles click and long click.
     */
    private boolean mIsMoving;

    private int deviceHeight;
    private int deviceWidth;

    /**
     * Finger offset inside the ball at ACTION_DOWN. It is subtracted from the raw coordinates
     * during moves so the ball keeps its grip point under the finger.
     */
    int mTouchStartX;
    int mTouchStartY;

    /**
     * Set by the long-click listener. While it is true, every touch event calls showCloseWindow,
     * and release checks whether the ball was dropped on the close button.
     */
    private boolean isLongClick = false;

    private Activity mActivity;

    /**
     * Half the 50 dp ball in pixels; hideSmallView slides the ball left by this amount so half of
     * it stays visible.
     */
    private int halfSmallBallWidth;

    /**
     * True when the server returned exactly one item; the expanded view then replaces the ball's
     * content instead of opening mPopupFloatMenu.
     */
    private boolean singleItem = false;

    /**
     * Item name to jump URL, handed to BigViewFactory. mFloatItemList keeps the order in which
     * initItems added the items.
     */
    Map<String, String> itemActionMap = new HashMap<String, String>();

    List<FloatItem> mFloatItemList = new ArrayList<FloatItem>();

    /**
     * Decor view of the activity; every showAtLocation call uses it as the anchor.
     */
    private View rootView;

    /**
     * Read by both dismiss listeners. It is cleared around programmatic dismiss() calls so the
     * listeners react only to dismissals caused by an outside touch.
     */
    private boolean isOutSideTouce = true;

    private int halfBigViewWidth;

    /**
     * Menu side in dp for three or four items; two items use 180 dp.
     */
    public static final int BIG_VIEW4_WIDTH = 230;

    /**
     * small floating ball width in dp
     */
    public static final int SMALL_BALL_WIDTH = 50;

    /**
     * Side of the square menu in pixels. It is set only for two to four items and stays 0
     * otherwise.
     */
    private int bigViewWidth;

    /**
     * True while the single-item expanded view fills mPopupFloatBall; the ball's dismiss listener
     * restores the ball only when this is set.
     */
    private boolean isBigViewShowing = false;

    /**
     * Ball window side in pixels (55 dp), slightly larger than the 50 dp ball drawing.
     */
    private int bigBallWidth;

    /**
     * Set once the ball is dropped on the close button; from then on show() does nothing.
     */
    private boolean isRemoved = false;

    private String floatWindowServiceUrlRq=Constant.BaseUrl+"api/float_ball_init.php";
    /**
     * The network request starts here, and the windows appear only after a successful response.
     */
    public PopWindowManager(Activity context) {
        super();
        this.mActivity = context;
        initItems();
    }


    /**
     * Created without an explicit Looper, so it runs on the Looper of the thread that constructs
     * the manager. It carries the timer messages queued by startTimer.
     */
    private Handler mTimeHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_SMALL_VIEW:
                    // These null checks let a HIDE_SMALL_VIEW message that arrives after destroy()
                    // pass without effect.
                    if (mSmallView != null && btn_small != null) {
                        hideSmallView();
                    }
                    break;
                case HIDE_BIG_VIEW:
                    changeToFloatBall();
                    break;

                case SHOW_SMALL_VIEW:
                    // Re-shows the ball at the left edge, at the Y that changeToFloatBall or the
                    // menu dismiss listener computed just before.
                    if (!mActivity.isFinishing())
                        mPopupFloatBall.showAtLocation(rootView, Gravity.TOP
                                | Gravity.LEFT, 0, mFloatWindowY);
                    btn_small
                            .setBackgroundResource(R.drawable.landeza_float_seletor);
                    break;
            }
        }
    };

    /**
     * Must run after createSmallView and createBigView have assigned btn_small and btn_big.
     */
    private void initEvents() {
        btn_small.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // The return value decides whether the Button's own click and long-click detection
                // still runs; see dealWithOnTouchEvent.
                return dealWithOnTouchEvent(event);
            }
        });

        btn_small.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeToFloatMenu();
            }
        });

        btn_big.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeToFloatBall();
            }
        });

        // A menu item click opens the web activity with that item's URL, then collapses the menu
        // back to the ball.
        BigViewFactory.getInstance(mActivity)
                .setOnItemClickListener(new BigViewFactory.OnItemClickListener() {

                    @Override
                    public void click(String value) {
                        LandezaLog.i("jump url : " + value);
                        if (!mActivity.isFinishing()) {
                            Intent i = new Intent(mActivity, SHWebViewActivity.class);
                            i.putExtra("url", value);
                            mActivity.startActivity(i);
                        }
                        changeToFloatBall();
                    }
                });

        btn_small.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                btn_small.setBackgroundResource(R.drawable.landeza_float_seletor);
                isLongClick = true;
                return false;
            }
        });
    }

    /**
     * Collapses to the ball. In menu mode, the menu's top Y is converted back to a ball Y: near
     * the top (at most 10 dp) it snaps to 0, near the bottom it snaps to deviceHeight -
     * bigBallWidth, and otherwise it becomes the menu centre minus 25 dp. Example at density 2:
     * menu Y 500, half width 230 and 25 dp = 50 give ball Y 500 + 230 - 50 = 680, the inverse of
     * changeToFloatMenu.
     */
    private void changeToFloatBall() {
        // Undoes the slide-out translation applied by hideSmallView.
        mSmallView.setX(0);
        removeTimer();

        // from big bg
        if (!singleItem) {
            if (mFloatWindowY <= CommonUtils.dip2px(mActivity, 10)) {
                mFloatWindowY = 0;
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationTop);
            } else if (mFloatWindowY >= (deviceHeight - bigViewWidth - 30)) {
                mFloatWindowY = deviceHeight - bigBallWidth;
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationBottom);
            } else {
                mFloatWindowY = (mFloatWindowY + halfBigViewWidth)
                        - CommonUtils.dip2px(mActivity, 25);
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationMiddle);
            }

            isOutSideTouce = false;// protect menu dismiss handler
            if (!mActivity.isFinishing())
                mPopupFloatMenu.dismiss();
            isOutSideTouce = true;// reset
            // showSmallView
            startTimer(SHOW_SMALL_VIEW, SHOW_SMALL_TIME);

            // hide small view after seconds
            startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
        }else{
            // Single-item mode: puts the ball content back into the same window at its original
            // size.
            isOutSideTouce = false;// protect menu dismiss handler
            if (!mActivity.isFinishing())
                mPopupFloatBall.dismiss();
            isOutSideTouce = true;// reset

            mPopupFloatBall.setContentView(mSmallView);
            mPopupFloatBall.setWidth(bigBallWidth);
            mPopupFloatBall.setHeight(bigBallWidth);

            // keep float window in left side all the time
            mFloatWindowX = 0;
            mPopupFloatBall.setOutsideTouchable(false);
            if (!mActivity.isFinishing())
                mPopupFloatBall.showAtLocation(rootView, Gravity.TOP
                        | Gravity.LEFT, mFloatWindowX, mFloatWindowY);

            isBigViewShowing = false;

            // hide small view after seconds
            startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
        }

    }

    /**
     * Dismisses all floating windows
     */
    public void dismiss() {
        isBigViewShowing = false;// keep the ball's dismiss listener from showing it again
        if (mPopupFloatBall != null && !mActivity.isFinishing())
            mPopupFloatBall.dismiss();

        if (mPopupFloatMenu != null && !mActivity.isFinishing())
            mPopupFloatMenu.dismiss();

        if (mPopupCloseWindow != null && !mActivity.isFinishing())
            mPopupCloseWindow.dismiss();

        // Cancels pending messages so that no SHOW_SMALL_VIEW message re-shows the ball after
        // dismissal.
        removeTimer();
    }

    /**
     * After this, show() rebuilds the small view through initWindowParams, but mBigView stays
     * null.
     */
    public void destroy() {
        dismiss();
        mSmallView = null;
        mBigView = null;
        mCloseView = null;
    }

    /**
     * Opens the menu. The ball Y is converted to a menu top: above halfBigViewWidth the menu goes
     * to 30 px; in the middle band it is centred on the ball (Y - half + 25 dp); otherwise it is
     * pinned at deviceHeight - bigViewWidth - 30. Example at density 2: ball Y 680 gives 680 - 230
     * + 50 = 500.
     */
    private void changeToFloatMenu() {
        btn_small.setBackgroundResource(R.drawable.landeza_float_seletor);
        isLongClick = false;
        removeTimer();


        if (!singleItem) {
            // from small bg
            if (!mActivity.isFinishing())
                mPopupFloatBall.dismiss();

            if (mFloatWindowY < halfBigViewWidth) {
                // top side!
                // keep float window in top side all the time
                mFloatWindowY = 30;
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationTop);
            } else if (mFloatWindowY >= halfBigViewWidth
                    && mFloatWindowY < deviceHeight
                    - (halfBigViewWidth + CommonUtils.dip2px(mActivity, 25) + CommonUtils
                    .dip2px(mActivity, 30))) {
                // middle side!
                mFloatWindowY = (mFloatWindowY - halfBigViewWidth)
                        + CommonUtils.dip2px(mActivity, 25);
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationMiddle);
            } else {
                // bottom side!
                // keep float window in bottom side all the time
                mFloatWindowY = deviceHeight - bigViewWidth - 30;
                mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationBottom);
            }

            // show big win
            if (!mActivity.isFinishing())
                mPopupFloatMenu.showAtLocation(rootView, Gravity.TOP
                        | Gravity.LEFT, 30, mFloatWindowY);

            // The menu collapses after 4 s unless another interaction calls removeTimer first.
            startTimer(HIDE_BIG_VIEW, HIDE_BIG_TIME);
        }else{
            // Single-item mode: the expanded view is shown in the ball's own window, 130 dp wide
            // and 10 dp from the left edge.
            if (!mActivity.isFinishing())
                mPopupFloatBall.dismiss();
            mPopupFloatBall.setContentView(mBigView);
            mPopupFloatBall.setWidth(CommonUtils.dip2px(mActivity, 130));
            mPopupFloatBall.setHeight(bigBallWidth);
            isBigViewShowing = true;
            // An outside touch dismisses the window; the dismiss listener installed in
            // initWindowParams then restores the ball.
            mPopupFloatBall.setOutsideTouchable(true);
            if (!mActivity.isFinishing())
                mPopupFloatBall.showAtLocation(rootView, Gravity.TOP
                        | Gravity.LEFT, CommonUtils.dip2px(mActivity, 10), mFloatWindowY);

            startTimer(HIDE_BIG_VIEW, HIDE_BIG_TIME);
        }

    }

    /**
     * Returns whether the touch was consumed. A tap that never moves returns false, so the
     * Button's click reaches changeToFloatMenu.
     */
    private boolean dealWithOnTouchEvent(final MotionEvent event) {
        boolean isConsume = true;
        // Any touch cancels pending hide and collapse messages; release schedules the hide again.
        removeTimer();
        // a long press shows the close area at the bottom
        if (isLongClick) {
            showCloseWindow();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isConsume = true;
                // record finger offset relative to the floating window content
                // itself
                mTouchStartX = (int) event.getX();
                mTouchStartY = (int) event.getY();
                mIsMoving = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;

            case MotionEvent.ACTION_UP:
                // released after a long press: remove the ball if dropped on the close area
                if (isLongClick && mCloseView != null) {
                    boolean isTouchClose = shouldRemoveView();
                    if (isTouchClose) {
                        if (!mActivity.isFinishing())
                            mPopupFloatBall.dismiss();
                        // Makes later show() calls do nothing.
                        isRemoved = true;
                    } else {
                        // reset float window to left side
                        mFloatWindowX = 0;
                        mPopupFloatBall.update(mFloatWindowX, mFloatWindowY,
                                -1, -1);
                    }
                    if (!mActivity.isFinishing())
                        mPopupCloseWindow.dismiss();
                    isLongClick = false;
                    // Cleared so the next long press builds and shows a fresh close strip.
                    mCloseView = null;
                } else {
                    // reset float window to left side
                    mFloatWindowX = 0;
                    mPopupFloatBall.update(mFloatWindowX, mFloatWindowY,
                            -1, -1);
                }

                // The ball slides half away 2 s after release, whichever branch ran.
                startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw finger position minus the grip offset gives the window's top-left corner.
                // Example: grip (20, 30) and raw (200, 500) give the window (180, 470).
                int moveX = (int) event.getRawX();
                int moveY = (int) event.getRawY();
                int offsetX = moveX - mTouchStartX;
                int offsetY = moveY - mTouchStartY;

                mFloatWindowX = offsetX;
                mFloatWindowY = offsetY;

                // Only Y is clamped to the screen, so the ball window stays fully inside the
                // height; X is not clamped.
                if (mFloatWindowY < 0) {
                    mFloatWindowY = 0;
                } else if (mFloatWindowY >= deviceHeight - bigBallWidth) {
                    mFloatWindowY = deviceHeight - bigBallWidth;
                }

                // Tremble filtering to prevent create bias
                if (Math.abs(offsetX) > 3 && Math.abs(offsetY) > 3) {
                    if (mFloatWindowX > 0) {
                        mIsMoving = true;
                        isConsume = true;
                    } else {
                        mIsMoving = false;
                        isConsume = false;
                    }
                    mPopupFloatBall.update(mFloatWindowX, mFloatWindowY, -1, -1,
                            true);
                }
                break;
            default:
                break;
        }

        // When the ball is not being dragged, any slide-out is undone and the event is passed on,
        // so tap and long-press detection still work.
        if (!mIsMoving) {
            if (mFloatWindowX <= 0 || mAnimatorUtils.isSmallViewAnimRunning()) {
                mSmallView.setX(0);
                mAnimatorUtils.cancleSmallViewAnim();
                btn_small.setBackgroundResource(R.drawable.landeza_float_seletor);
            }
            isConsume = false;
        }
        return isConsume;
    }

    /**
     * Built once per long press: a strip 120 dp tall and as wide as the screen, placed at the
     * bottom.
     */
    private void showCloseWindow() {
        if (mCloseView == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            mCloseView = (RelativeLayout) inflater.inflate(
                    R.layout.landeza_close_v, null);
            mCloseView.setLayoutParams(new ViewGroup.LayoutParams(deviceWidth,
                    CommonUtils.dip2px(mActivity, 120)));

            // Obtain SDK root layout controls
            btn_close = (Button) mCloseView.findViewById(R.id.btn_close);

            mPopupCloseWindow = new PopupWindow(mActivity);
            mPopupCloseWindow.setContentView(mCloseView);
            mPopupCloseWindow.setWidth(deviceWidth);
            mPopupCloseWindow.setHeight(CommonUtils.dip2px(mActivity, 120));

            mPopupCloseWindow.setBackgroundDrawable(new BitmapDrawable());

            // close window anchor pos
            int closeViewX = 0;
            int closeViewY = deviceHeight - CommonUtils.dip2px(mActivity, 120);

            if (!mActivity.isFinishing())
                mPopupCloseWindow.showAtLocation(rootView, Gravity.TOP
                        | Gravity.LEFT, closeViewX, closeViewY);
        }
    }

    /**
     * The ball counts as dropped on the close button when the horizontal distance between their X
     * values and the distance computed from the screen bottom are both under 25 dp. Example:
     * height 1920, ball Y 1700 and button bottom 200 give y = |1920 - 1700 - 200| = 20.
     */
    private boolean shouldRemoveView() {
        float x = Math.abs(btn_close.getX() - mFloatWindowX);
        float y = Math.abs(deviceHeight - mFloatWindowY - btn_close.getBottom());

        return x < CommonUtils.dip2px(mActivity, 25)
                && y < CommonUtils.dip2px(mActivity, 25);
    }

    /**
     * Initializes sizes and floating views
     */
    private void initViewsAndDatas() {

        // Public parameters
        deviceHeight = CommonUtils.getDeviceHeight(mActivity);
        // Device sizes come before the switch, because the menu geometry and later placement
        // depend on them.
        deviceWidth = CommonUtils.getDeviceWidth(mActivity);
        bigBallWidth = CommonUtils.dip2px(mActivity, 55);
        halfSmallBallWidth = (CommonUtils
                .dip2px(mActivity, SMALL_BALL_WIDTH)) / 2;
        rootView = mActivity.getWindow().getDecorView();
        // One item selects single-item mode. Two items give a 180 dp menu, and three or four give
        // 230 dp. Any other count, which can only be 0 because initItems adds at most four, leaves
        // bigViewWidth at 0 and singleItem false.
        switch (mFloatItemList.size()) {
            case 1:
                singleItem = true;
                break;

            //2 items need reset it's bigBallWidth
            case 2:
                bigViewWidth = CommonUtils.dip2px(mActivity, 100 + 80);
                halfBigViewWidth = bigViewWidth / 2;
                singleItem = false;
                break;
            case 3:
            case 4:
                bigViewWidth = CommonUtils.dip2px(mActivity, BIG_VIEW4_WIDTH);
                halfBigViewWidth = bigViewWidth / 2;
                singleItem = false;
                break;
            default:
                break;
        }

        // Build floating ball views
        mSmallView = createSmallView();
        mBigView = createBigView();
        mAnimatorUtils = new AnimatorUtils(mActivity);
    }

    private View createBigView() {

        // Passes the item list and the name-to-URL map to the factory's instance before loadViews,
        // so the menu layout reflects the loaded items.
        BigViewFactory
                .getInstance(mActivity)
                .setItemList(mFloatItemList);
        BigViewFactory.getInstance(mActivity).setItemAction(
                itemActionMap);
        View bigView = BigViewFactory.getInstance(mActivity).loadViews();

        // init controls
        btn_big = (Button) bigView.findViewById(R.id.btn_big);

        return bigView;
    }

    private View createSmallView() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View smallView = inflater.inflate(R.layout.landeza_small_v, null);

        // Obtain SDK root layout controls
        btn_small = (Button) smallView.findViewById(R.id.btn_small);

        return smallView;
    }

    /**
     * Loads the menu items from the server, then builds and shows the floating window
     */
    private void initItems() {
        HashMap<String, String> params=new HashMap<String, String>();
        String sign= CommonUtils.getMD5(SDKSettings.uname+SDKSettings.gameId+SDKSettings.timestamp);
        params.put("uname", SDKSettings.uname);
        params.put("game_code",SDKSettings.gameId);//游戏编号
        params.put("timestamp",SDKSettings.timestamp);//时间戳
        params.put("sign",sign);//MD5(uname+game_code+timestamp)
        LandezaLog.e("uid:"+SDKSettings.uid);
        LandezaLog.e("the URL:"+floatWindowServiceUrlRq);
        AsyncHttp.doPostAsync(AsyncHttp.GET,floatWindowServiceUrlRq,params, new ShHttpResponse(LandezaSDK.getSDKActivity(),LandezaSDK.getSDKActivity().getString(R.string.shsdk_float_windows_ing)) {
            @Override
            public void onSuccess(int code, String msg) {
                if(code==0){
                    try{
                        // A null or empty body leaves the manager without views, so nothing is
                        // shown.
                        if(msg != null && !msg.equals("")){
                            JSONObject itemsJson=new JSONObject(msg);
                            LandezaLog.d("the json : "+itemsJson);
                            // Items are added in a fixed order (Account, Help, FB fans, News),
                            // each only if its key is present, and this order sets the menu size.
                            if(itemsJson.has(Constant.FLAG_FLOAT_Usr))
                                addItem("Account", itemsJson,Constant.FLAG_FLOAT_Usr);
                            if(itemsJson.has(Constant.FLAG_FLOAT_Que))
                                addItem("Help", itemsJson,Constant.FLAG_FLOAT_Que);
                            if(itemsJson.has(Constant.FLAG_FLOAT_Fb))
                                addItem("FB fans", itemsJson,Constant.FLAG_FLOAT_Fb);
                            if(itemsJson.has(Constant.FLAG_FLOAT_MSG))
                                addItem("News", itemsJson,Constant.FLAG_FLOAT_MSG);
                            // Order matters: initEvents needs the buttons created here, and show
                            // needs the sizes and rootView.
                            initViewsAndDatas();
                            initEvents();
                            show();
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    LandezaToast.dshow(LandezaSDK.getSDKActivity(), "Please ask the operational staff to deploy the Suspension box in the background!\ncode="+code+";msg="+msg);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }
    /**
     * If the key holds no object or no jump URL, getString throws before anything is added, so the
     * list and the map stay consistent and the item is skipped.
     */
    private void addItem(final String itemName, JSONObject itemsJson, String itemObjectKey) {

        try {
            FloatItem i = new FloatItem(itemName, itemsJson.getJSONObject(itemObjectKey).getString(Constant.JUMP_URL));
            mFloatItemList.add(i);
            itemActionMap.put(itemName, itemsJson.getJSONObject(itemObjectKey).getString(Constant.JUMP_URL));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing once the ball has been dropped on the close button. Otherwise it places the
     * ball at the left edge and schedules its slide-out.
     */
    public void show() {
         if(!isRemoved){
             initWindowParams();

             // small view
             if (!mActivity.isFinishing())
                 mPopupFloatBall.showAtLocation(rootView, Gravity.TOP
                         | Gravity.LEFT, 0, mFloatWindowY);

             // hide small view after seconds
             startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
         }
    }


    /**
     * Reuses existing windows, so repeated show() calls reconfigure the same windows instead of
     * creating new ones.
     */
    private void initWindowParams() {

        if (mSmallView == null) {
            mSmallView = createSmallView();
        }
        mSmallView.setX(0);
        btn_small.setBackgroundResource(R.drawable.landeza_float_seletor);
        mFloatWindowX = 0;

        // first show floatview, default position
        if (mFloatWindowY == 0 && mPopupFloatBall == null) {
            mFloatWindowY = deviceHeight * 2 / 3;
        }

        // init popup window
        if (mPopupFloatBall == null) {
            mPopupFloatBall = new PopupWindow(mActivity);
        }

        mPopupFloatBall.setContentView(mSmallView);
        mPopupFloatBall.setWidth(bigBallWidth);
        mPopupFloatBall.setHeight(bigBallWidth);
        mPopupFloatBall.setBackgroundDrawable(new BitmapDrawable());
        if (singleItem) {
            mPopupFloatBall.setOutsideTouchable(true);
            //Make mPopupFloatBall size resume to original size.
            mPopupFloatBall.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Restores the ball only when the expanded single-item view was closed by an
                    // outside touch.
                    if (isOutSideTouce && isBigViewShowing) {
                        mPopupFloatBall.setContentView(mSmallView);
                        mPopupFloatBall.setWidth(bigBallWidth);
                        mPopupFloatBall.setHeight(bigBallWidth);

                        // keep float window in left side all the time
                        mFloatWindowX = 0;
                        if (!mActivity.isFinishing())
                            mPopupFloatBall.showAtLocation(rootView, Gravity.TOP
                                    | Gravity.LEFT, mFloatWindowX, mFloatWindowY);

                        isBigViewShowing = false;
                        mPopupFloatBall.setOutsideTouchable(false);
                        startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                    }
                }
            });
        }

        // init small view menu
        if (!singleItem) {
            if (mPopupFloatMenu == null) {
                mPopupFloatMenu = new PopupWindow(mActivity);
            }

            mPopupFloatMenu.setContentView(mBigView);
            mPopupFloatMenu.setWidth(bigViewWidth);
            mPopupFloatMenu.setHeight(bigViewWidth);
            mPopupFloatMenu.setBackgroundDrawable(new BitmapDrawable());
            mPopupFloatMenu.setOutsideTouchable(true);
            mPopupFloatMenu.setAnimationStyle(R.style.PopupAnimationMiddle);

            // init big view menu view quit listener
            mPopupFloatMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (isOutSideTouce) {// small bg to big view
                        if (mFloatWindowY <= CommonUtils.dip2px(mActivity, 10)) {
                            // top side!
                            // keep float window in top side all the time
                            mFloatWindowY = 0;
                        } else if (mFloatWindowY >= (deviceHeight
                                - bigViewWidth - CommonUtils.dip2px(mActivity, 10))) {
                            // bottom side!
                            // keep float window in bottom side all the time
                            mFloatWindowY = deviceHeight - bigBallWidth;
                        } else {
                            // middle side! set
                            mFloatWindowY = (mFloatWindowY + halfBigViewWidth)
                                    - CommonUtils.dip2px(mActivity, 25);

                        }

                        // show small view
                        startTimer(SHOW_SMALL_VIEW, SHOW_SMALL_TIME);

                        // hide small view after seconds
                        startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                    }
                }
            });
        }
    }

    /**
     * The new message is queued alongside any pending message with the same code; only removeTimer
     * cancels messages.
     */
    private void startTimer(int what, int time) {
        Message m = new Message();
        m.what = what;
        mTimeHandler.sendMessageDelayed(m, time);
    }

    /**
     * Cancels all three timer codes.
     */
    private void removeTimer() {
        mTimeHandler.removeMessages(HIDE_BIG_VIEW);
        mTimeHandler.removeMessages(HIDE_SMALL_VIEW);
        mTimeHandler.removeMessages(SHOW_SMALL_VIEW);
    }

    /**
     * Slides the small ball half off the screen edge
     */
    private void hideSmallView() {
        // Slides the ball view left by half its width and switches to the hidden background when
        // the animation ends. The update call below re-applies the stored window position.
        mAnimatorUtils.doHideSmallView(mSmallView, -halfSmallBallWidth,
                new AnimatorUtils.ViewAnimListener() {

                    @Override
                    public void end() {
                        btn_small
                                .setBackgroundResource(R.drawable.landeza_float_hide);
                    }
                });
        mPopupFloatBall.update(mFloatWindowX, mFloatWindowY,
                -1, -1);
    }
}
