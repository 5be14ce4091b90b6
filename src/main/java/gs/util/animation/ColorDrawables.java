package gs.util.animation;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * Utilities for color drawables.
 */
public final class ColorDrawables {
	/**
	 * Gets the color of the specified color drawable.
	 *
	 * @param drawable the color drawable to query.
	 * @return the color.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final int getDrawableColor(ColorDrawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return drawable.getColor();
		else {
			// Below Honeycomb, getColor is unavailable, so the private mUseColor field of the
			// constant state is read by reflection. Failures are rethrown as
			// IllegalArgumentException.
			Drawable.ConstantState state = drawable.getConstantState();
			try {
				Field field = state.getClass().getDeclaredField("mUseColor");
				field.setAccessible(true);
				return field.getInt(state);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	private ColorDrawables() {}
}
