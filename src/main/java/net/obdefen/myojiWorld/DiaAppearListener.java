/*
 * Animation listener that marks one slot of MineActivity's dia list as appear when a view
 * animation ends; appear is the only status its touch handler collects, and the start and repeat
 * callbacks do nothing.
 */
package net.obdefen.myojiWorld;

import android.view.animation.Animation;

class DiaAppearListener implements Animation.AnimationListener {

    final MineActivity mineActivity;
    final int index;
    DiaAppearListener(final MineActivity mineActivity, final int index) {
        this.mineActivity = mineActivity;
        this.index = index;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mineActivity.dia.get(index).put("status", "appear");
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
