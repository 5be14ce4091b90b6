/*
 * Drives a drawer-arrow drawable between two end states by animating its progress over a
 * resource-defined duration. setChecked picks a target progress, 0 when checked and 1 when not,
 * and either starts the shared animator or sets the progress at once. Below API 12 there is no
 * animator, so it always jumps.
 */
package gs.util.animation;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import gs.envios.app.ww.R;

/**
 * Animator for on/off toggling.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ToggleAnimator extends android.support.v7.graphics.drawable.DrawerArrowDrawable {
	private final ValueAnimator animator;
	private boolean checked;
	private float fraction;
	
	public ToggleAnimator(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			this.animator = ValueAnimator.ofFloat(0f, 1f);
			this.animator.setDuration(context.getResources().getInteger(R.integer.animTime));
			this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float fraction = animation.getAnimatedFraction();
					// The animated fraction always runs from 0 to 1, so it is inverted when
					// checked and the progress falls from 1 to 0, toward the target setChecked
					// chose.
					setProgress(checked ? 1 - fraction : fraction);
				}
			});
		} else this.animator = null;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		float newVal = checked ? 0 : 1;
		// The animation plays only when the target differs from the last stored one. The field
		// starts at 0, so a first setChecked(true) sets progress 0 directly with no animation.
		if (animator != null && fraction != newVal)
			animator.start();
		else setProgress(newVal);
		this.fraction = newVal;
	}
}
