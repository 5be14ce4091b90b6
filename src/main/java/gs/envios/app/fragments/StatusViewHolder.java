/*
 * Holds the views of one status row and shows the row's status details in a dialog when its
 * content area is tapped. The item field links the holder to the entry it currently displays, and
 * onClick reads it.
 */
package gs.envios.app.fragments;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gs.envios.app.ww.R;
import gs.envios.core.model.ApiError;

class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	final ImageView goodIcon, warningIcon, errorIcon;
	final TextView titleView, subtitleView;
	final ProgressBar progressView;
	/**
	 * This is the entry currently bound to the row. It must be assigned before the content view
	 * can be clicked, because onClick dereferences it without a check.
	 */
	ServiceStatusAdapter.StatusEntry item;

	public StatusViewHolder(final View view) {
		super(view);
		view.findViewById(R.id.content).setOnClickListener(this);
		titleView = (TextView) view.findViewById(R.id.text1);
		subtitleView = (TextView) view.findViewById(R.id.text2);
		progressView = (ProgressBar) view.findViewById(R.id.statusUpdating);
		goodIcon = (ImageView) view.findViewById(R.id.statusGood);
		warningIcon = (ImageView) view.findViewById(R.id.statusWarning);
		errorIcon = (ImageView) view.findViewById(R.id.statusError);
	}

	@Override
	public void onClick(final View v) {
		final ApiError status = item.status;
		// Tapping a row whose status is missing or has empty details does nothing.
		if (status != null && !TextUtils.isEmpty(status.details)) {
			new AlertDialog.Builder(v.getContext())
					.setTitle(status.message)
					.setMessage(status.details)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}
}
