/*
 * Same role as DiaAppearListener for one slot: when the view animation ends it sets that slot's
 * status in MineActivity's dia list to appear, which makes the gem tappable; start and repeat do
 * nothing.
 */
package net.obdefen.myojiWorld;

import android.view.animation.Animation;

class DiaAppearListener2 implements Animation.AnimationListener {
    final MineActivity mineActivity;
    final int index;
    DiaAppearListener2(final MineActivity mineActivity, final int index) {
        this.mineActivity = mineActivity;
        this.index = index;
    }

    @Override
    public void onAnimationStart(Animation animator) {

    }

    @Override
    public void onAnimationEnd(Animation animator) {
        mineActivity.dia.get(index).put("status", "appear");
    }

    @Override
    public void onAnimationRepeat(Animation animator) {

    }
}
