/*
 * Puts an accent-tinted backspace icon at the right end of an edit text and installs a touch
 * listener. When the finger is lifted, the listener works out which compound drawables were hit
 * and passes each one to a ClearListener. With no listener given, the shared default empties the
 * text.
 */
package gs.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import gs.envios.app.ww.R;

public final class ClearButtons {
	private static final int[] colorAttrs = {R.attr.colorAccent};
	private static final ClearAction defaultListener = new ClearAction();
	
	public static void addClearButton(EditText text) {
		addClearButton(text.getContext(), text, null);
	}
	
	public static void addClearButton(Context context, EditText text, ClearAction listener) {
		Drawable icon = android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_backspace);
		// colorAccent is read from the context's theme, and the typed array is recycled even if
		// tinting throws.
		TypedArray array = context.obtainStyledAttributes(colorAttrs);
		try {
			android.support.v4.graphics.drawable.DrawableCompat.setTintList(icon, array.getColorStateList(0));
		} finally {
			array.recycle();
		}
		
		text.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		// A null listener falls back to the shared ClearAction, which only sets the text to null.
		setClearListener(text, listener == null ? defaultListener : listener);
	}
	
	public static void setClearListener(EditText text, ClearListener listener) {
		// setOnTouchListener replaces any touch listener the view already had.
		text.setOnTouchListener(new TouchListener(listener));
	}
	
	// disallow instantiation
	private ClearButtons() {}
	
	private static class TouchListener implements View.OnTouchListener {
		private final ClearListener listener;
		
		private TouchListener(ClearListener listener) {
			this.listener = listener;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The cast holds because this listener is only installed through setClearListener,
				// which takes an EditText.
				EditText text = (EditText) v;
				Drawable[] drawables = text.getCompoundDrawables();
				// The index passed on is the compound drawable slot: left, top, right or bottom.
				// It tells the listener which drawable matched.
				for (int i = 0; i < drawables.length; i++) {
					Drawable drawable = drawables[i];
					if (drawable != null) {
						// Every drawable is tested as if it sat at the right edge inside the
						// padding, centred vertically as the text view draws it. For example,
						// width 300, drawable 48 and right padding 16 put the left edge at 236.
						Rect bounds = drawable.copyBounds();
						bounds.offset(
								v.getWidth() - bounds.width() - v.getPaddingRight(),
								(v.getHeight() + v.getPaddingTop() - v.getPaddingBottom() - bounds.height()) / 2
						);
						// Touch coordinates are relative to the view, so they are compared
						// directly with the offset bounds after rounding.
						if (bounds.contains(Math.round(event.getX()), Math.round(event.getY())))
							listener.onClear(i, drawable, text);
					}
				}
			}
			// Returning false leaves the touch unconsumed, so the edit text still handles it as
			// usual.
			return false;
		}
	}
	
	public interface ClearListener {
		void onClear(int index, Drawable drawable, EditText text);
	}
	
	public static class ClearAction implements ClearListener {
		@Override
		public void onClear(int index, Drawable drawable, EditText text) {
			text.setText(null);
		}
	}
}
