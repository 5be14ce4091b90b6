/*
 * Serves Html.fromHtml img sources of the form res:<digits>. Each drawable is loaded through
 * AppCompat, passed through an optional transformer and wrapped in an InsetDrawable when any inset
 * is non-zero.
 */
package gs.util.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ResourceImageGetter implements Html.ImageGetter {
	private static final Pattern resourcePattern = Pattern.compile("res:(\\d+)");
	private final HtmlImages.Transformer transformer;
	private final int right, bottom, left, top;
	private final Context context;
	
	/**
	 * The parameter order is left, top, right, bottom. HtmlImages passes its 6 dp inset as the
	 * right inset only.
	 */
	public ResourceImageGetter(Context context, int left, int top, int right, int bottom, HtmlImages.Transformer transformer) {
		this.context = context;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.transformer = transformer;
	}
	
	@Override
	public Drawable getDrawable(String source) {
		Matcher matcher = resourcePattern.matcher(source);
		// A source that does not match, such as a web URL, throws with the source as its message
		// instead of returning null.
		if (!matcher.matches())
			throw new IllegalArgumentException(source);
		// A digit run beyond int range makes parseInt throw NumberFormatException.
		int resource = Integer.parseInt(matcher.group(1));
		
		Drawable drawable = android.support.v7.content.res.AppCompatResources.getDrawable(context, resource);
		if (transformer != null)
			drawable = transformer.transform(drawable);
		if (left != 0 || top != 0 || right != 0 || bottom != 0)
			drawable = new InsetDrawable(drawable, left, top, right, bottom);
		// Bounds must be set here, since image spans are laid out from them. An inset drawable's
		// intrinsic size already holds its insets.
		drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		return drawable;
	}
}
