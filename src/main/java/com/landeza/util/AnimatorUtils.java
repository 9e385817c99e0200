/*
 * Slides a view sideways over one second to hide it, and lets callers check on or cancel that
 * slide. doHideSmallView replaces the held AnimatorSet on each call, so the running and cancel
 * methods act only on the most recent slide.
 */
package com.landeza.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class AnimatorUtils {
	  /**
	   * Each call makes a fresh set, so isSmallViewAnimRunning and cancleSmallViewAnim act on the
	   * latest run.
	   */
	  private AnimatorSet hideSmallViewAnim;
	    private Context mContext;
	    
	    public AnimatorUtils(Context context) {
			this.mContext = context;
			// Gives the field a value so the query and cancel methods can be called before the
			// first slide.
			hideSmallViewAnim = new AnimatorSet();
		}
	    
	    /**
	     * 作隐藏边缘的动画
	     * @param toMoveView  待移动view
	     * @param end  移动距离
	     * @param listener 动画结束回调函数
	     */
	    public  void doHideSmallView(final View toMoveView, int end, final  ViewAnimListener listener) {
	        // translationX is keyed at 0, 2 and end, spread evenly over the duration, so the view
	        // nudges by 2 before it moves to end.
	        ObjectAnimator moveIn = ObjectAnimator.ofFloat(toMoveView, "translationX", 0f, 2f, end);
	        hideSmallViewAnim = new AnimatorSet();
	        hideSmallViewAnim.play(moveIn);
	        hideSmallViewAnim.setDuration(1000);
	        hideSmallViewAnim.start();
	        hideSmallViewAnim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Android also calls onAnimationEnd after a running animation is cancelled, so
					// the end callback fires on cancel too; a null listener is skipped.
					if(listener!=null)
						listener.end();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}

				@Override
				public void onAnimationStart(Animator animation) {
					
				}
	        	
	        });
	    }

	    
	    public boolean isSmallViewAnimRunning(){
	        return hideSmallViewAnim.isRunning();
	    }
	    
	    public void cancleSmallViewAnim(){
	        hideSmallViewAnim.cancel();
	    }
	    
	    public  interface ViewReduceAnimListener {
	        void end(int input);
	    }
	    
	    public  interface ViewAnimListener {
	        void end();
	    }
}
