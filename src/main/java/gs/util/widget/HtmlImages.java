/*
 * Prepends a drawable resource to text by building an HTML img tag with a res: source. The markup
 * is parsed back with a ResourceImageGetter that adds a 6 dp inset on the right. The text covered
 * by each image span is then cut down to one NUL character. The array variants apply this element
 * by element.
 */
package gs.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

/**
 * HTML utilities for working with images.
 */
public final class HtmlImages {
	public static CharSequence withImages(Context context, CharSequence text, int imageResource, Transformer transformer) {
		// An id of 0 means no image, and the text is returned unchanged.
		if (imageResource == 0)
			return text;
		
		// Spanned text is converted to HTML so its styling survives the parse; any other text is
		// added through toString().
		final String textToParse = "<img src=\"res:" + imageResource + "\" />" + (
				text instanceof Spanned ? Html.toHtml((Spanned) text) : text.toString()
		);
		int inset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics()));
		Editable out = (Editable) Html.fromHtml(textToParse, new ResourceImageGetter(context, 0, 0, inset, 0, transformer), null);
		// replace the text covered by each image span with a single NUL character
		int len = out.length();
		for (ImageSpan placeholder : out.getSpans(0, len, ImageSpan.class))
			out.replace(out.getSpanStart(placeholder), out.getSpanEnd(placeholder), "\0");
		return out;
	}

	public static void withImagesFromResources(Context context, CharSequence[] text, int arrayResource, Transformer transformer) {
		TypedArray icons = context.getResources().obtainTypedArray(arrayResource);
		try {
			int[] intIcons = new int[icons.length()];
			// Entries without a value keep id 0, so withImages leaves their texts as they are.
			for (int i = 0; i < intIcons.length; i++)
				if (icons.hasValue(i))
					intIcons[i] = icons.getResourceId(i, 0);
			withImagesByIds(context, text, intIcons, transformer);
		} finally {
			icons.recycle();
		}
	}

	public static void withImagesByIds(Context context, CharSequence[] text, int[] ids, Transformer transformer) {
		// The loop runs over ids, so text needs at least as many entries as ids; any extra texts
		// are not touched.
		for (int i = 0; i < ids.length; i++) {
			text[i] = withImages(context, text[i], ids[i], transformer);
		}
	}
	
	// prevent instantiation
	private HtmlImages() {}
	
	public interface Transformer {
		Drawable transform(Drawable drawable);
	}
}
