/*
 * Fades a view in while growing it from zero to its layout size along one axis. An ImageView
 * inside a DynamicBaseWidget is swapped for that parent, which is animated instead. The private
 * SizeUpdater gives the int animator "width" and "height" setters to call on each frame. A
 * direction of "left" or "right" grows the width, any other direction grows the height, and "top"
 * moves the view by translation rather than resizing it.
 */
package com.bytedance.sdk.component.adexpress.dynamic.animation.Ako;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bytedance.sdk.component.adexpress.dynamic.dynamicview.DynamicBaseWidget;

import java.util.ArrayList;
import java.util.List;

public class PTr extends zz {
    private SizeUpdater sizeUpdater;
    /**
     * Layout sizes recorded when Ako() runs; updateSize uses originalHeight to work out the
     * offsets in the "top" case.
     */
    private float originalWidth, originalHeight;

    public PTr(View view, com.bytedance.sdk.component.adexpress.dynamic.wt.Ako animationModel) {
        super(view, animationModel);
    }


    @Override
    List<ObjectAnimator> Ako() {
        if (wt instanceof ImageView && wt.getParent() instanceof DynamicBaseWidget) {
            // Animate the enclosing widget instead of the bare image
            wt = (View) wt.getParent();
        }
        // Alpha is set to 0 before the animators exist, so the view stays hidden until the fade
        // starts.
        wt.setAlpha(0);
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(wt, "alpha", 0, 1).setDuration((int) (hfI_3.PTr() * 1000.0));
        sizeUpdater = new SizeUpdater(wt);
        //expand动画从上向下（自由伸展）或 从左到右（可设置direction为left or right）
        int height = wt.getLayoutParams().height;
        originalHeight = height;
        originalWidth = wt.getLayoutParams().width;
        int width = (int) originalWidth;
        String propertyName;
        // For a horizontal direction the end value is the recorded width. For any other direction
        // the end value is the layout height.
        if ("left".equals(hfI_3.Ako()) || "right".equals(hfI_3.Ako())) {
            propertyName = "width";
        } else {
            width = height;
            propertyName = "height";
        }
        // ObjectAnimator looks up setWidth or setHeight on SizeUpdater from the property name, so
        // those setter names must stay as they are.
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofInt(sizeUpdater, propertyName, 0, width).setDuration((int) (hfI_3.PTr() * 1000.0));
        List<ObjectAnimator> list = new ArrayList<>();
        list.add(Ako(objectAnimator1));
        list.add(Ako(objectAnimator2));
        // The listener goes on the first list entry, which comes from the fade animator.
        list.get(0).addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When that entry ends, the size is pushed back to the height recorded at the
                // start.
                sizeUpdater.updateSize(height);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {

            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {

            }
        });
        return list;
    }

    private class SizeUpdater {
        private View view;

        public SizeUpdater(View view) {
            this.view = view;
        }

        /**
         * Setters the size animator calls for the "width" and "height" properties.
         */
        public void setWidth(int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }

        public void setHeight(int height) {
            updateSize(height);
        }

        public void updateSize(int height) {
            // Example: with originalHeight 200 and a frame value of 50, the view moves down 150
            // and each child moves up 150, so the children end at their original screen position.
            if ("top".equals(hfI_3.Ako())) {
                if (wt instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) wt).getChildCount(); i++) {
                        float deltaTranslationY = height - originalHeight;
                        ((ViewGroup) wt).getChildAt(i).setTranslationY(deltaTranslationY);
                    }
                }
                float translationY = originalHeight - height;
                wt.setTranslationY(translationY);

            } else {
                // Outside "top", the layout height is changed directly and a new layout pass is
                // requested so the new size takes effect.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = height;
                view.setLayoutParams(params);
                view.requestLayout();
            }
        }
    }
}
