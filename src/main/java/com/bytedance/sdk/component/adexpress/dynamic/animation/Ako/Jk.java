/*
 * Slides a view in from the right while fading it in. Both animators run for a duration read from
 * the animation model in seconds and converted to milliseconds, and each is passed through the
 * inherited Ako wrapper before it is returned.
 */
package com.bytedance.sdk.component.adexpress.dynamic.animation.Ako;

import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Jk extends zz {
    public Jk(View view, com.bytedance.sdk.component.adexpress.dynamic.wt.Ako animationModel) {
        super(view, animationModel);
    }

    @Override
    List<ObjectAnimator> Ako() {
        // Example: a layout width of 300 px starts the view 300 px to the right, and it then
        // slides back to translationX 0.
        int translationX = wt.getLayoutParams().width;
        wt.setTranslationX(translationX);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(wt, "translationX", translationX, 0).setDuration((int) (hfI_3.PTr() * 1000.0));
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(wt, "alpha", 0, 1).setDuration((int) (hfI_3.PTr() * 1000.0));
        List<ObjectAnimator> list = new ArrayList<>();
        list.add(Ako(objectAnimator));
        list.add(Ako(objectAnimator2));
        return list;
    }
}
