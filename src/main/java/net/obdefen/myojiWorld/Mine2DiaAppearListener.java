/*
 * Animation listener holding an activity and a slot index; when the animation ends it sets that
 * slot's status in the activity's dia list to appear, which makes the gem tappable.
 */
package net.obdefen.myojiWorld;

import android.view.animation.Animation;

class Mine2DiaAppearListener implements Animation.AnimationListener {
	final Mine2Activity activity;
	final int index;

	Mine2DiaAppearListener(final Mine2Activity activity, final int index) {
		this.activity = activity;
		this.index = index;
	}

	public void onAnimationEnd(Animation arg0) {
		activity.dia.get(index).put("status", "appear");
	}

	public void onAnimationRepeat(Animation arg0) {
	}

	public void onAnimationStart(Animation arg0) {
	}
}
