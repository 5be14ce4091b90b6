/*
 * Feeds a RecyclerView with one row per visible service, each row showing the latest status from
 * that service's loader. Every service gets a StatusEntry keyed by its position in the list given
 * to the constructor. Hidden services are kept in statusByIndex so setStatus can still update
 * them, but only visible ones are shown. Each setStatus call re-sorts the rows by status and
 * redraws the whole list.
 */
package gs.envios.app.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gs.envios.app.ServiceRegistry;
import gs.envios.app.ww.R;
import gs.envios.core.model.ApiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ServiceStatusAdapter extends RecyclerView.Adapter {
    /**
     * Set when a loader finished without data; shows the good icon
     */
    static final ApiError LOADING_STATUS = new ApiError();

    /**
     * Visible entries in display order; re-sorted on every setStatus.
     */
    private final List<StatusEntry> items;
    /**
     * All entries, hidden ones included, looked up by loader index.
     */
    private final android.support.v4.util.SparseArrayCompat<StatusEntry> statusByIndex;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StatusViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    ServiceStatusAdapter(List<ServiceRegistry.ServiceInfo> serviceInfos) {
        // Ids come from the loader index, so a row keeps its id when sorting moves it.
        setHasStableIds(true);

        final int count = serviceInfos.size();
        items = new ArrayList<StatusEntry>(count);
        statusByIndex = new android.support.v4.util.SparseArrayCompat<StatusEntry>(count);

        for (int i = 0; i < count; ++i) {
            StatusEntry item = new StatusEntry(i, serviceInfos.get(i));

            statusByIndex.put(i, item);
            if (!item.service.hidden) {
                items.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private StatusEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getIndex();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the service's style resource, which inflateHolder uses as the theme of
        // the row.
        return getItem(position).service.styleResId;
    }

    public StatusViewHolder inflateHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        Context inflateContext = new ContextThemeWrapper(context, viewType);

        LayoutInflater inflater = LayoutInflater.from(inflateContext);

        View v = inflater.inflate(R.layout.service_status_item, parent, false);
        return new StatusViewHolder(v);
    }

    public void bindHolder(StatusViewHolder holder, int position) {
        StatusEntry entry = getItem(position);
        holder.item = entry;

        final ApiError status = entry.status;
        // Text views with nothing to show are hidden; both message and details are hidden while
        // status is null.
        holder.titleView.setText((status == null) ? null : status.message);
        holder.titleView.setVisibility(TextUtils.isEmpty(holder.titleView.getText())
                ? View.GONE : View.VISIBLE);

        holder.subtitleView.setText((status == null) ? null : status.details);
        holder.subtitleView.setVisibility(TextUtils.isEmpty(holder.subtitleView.getText())
                ? View.GONE : View.VISIBLE);

        // Exactly one indicator shows: the spinner while status is null, the good icon for
        // LOADING_STATUS, and otherwise the warning or error icon depending on critical.
        holder.progressView.setVisibility((status == null) ? View.VISIBLE : View.GONE);
        holder.goodIcon.setVisibility((status == LOADING_STATUS) ? View.VISIBLE : View.GONE);

        holder.warningIcon.setVisibility((status == null || status == LOADING_STATUS || status.critical)
                ? View.GONE : View.VISIBLE);
        holder.errorIcon.setVisibility((status == null || status == LOADING_STATUS || !status.critical)
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Synchronized so that updates do not interleave while items is being sorted. loaderIndex must
     * be a position in the constructor's list; an unknown key makes get return null.
     */
    synchronized void setStatus(int loaderIndex, ApiError status) {
        statusByIndex.get(loaderIndex).status = status;
        // Collections.sort uses compareStatus, so a row moves as soon as its status changes.
        Collections.sort(items);

        notifyDataSetChanged();
    }

    class StatusEntry implements Comparable {
        final ServiceRegistry.ServiceInfo service;
        /**
         * The index of loader
         */
        final int index;
        /**
         * Null while loading, {@link ServiceStatusAdapter#LOADING_STATUS} when loaded without data
         */
        ApiError status;

        StatusEntry(int index, ServiceRegistry.ServiceInfo service) {
            this.index = index;
            this.service = service;
        }

        /**
         * Returns the index of loader, loading this status
         */
        int getIndex() {
            return index;
        }

        @Override
        public int compareTo(Object o) {
            return compareStatus((StatusEntry) o);
        }

        /**
         * Comparator by status
         */
        public int compareStatus(StatusEntry o) {
            // sort by status: failed, loading, ok
            final ApiError s1 = status;
            final ApiError s2 = o.status;

            // Ranks are: real error -1, still loading (null) 0, LOADING_STATUS 1. Errors therefore
            // sort first and rows finished without data sort last. Example: an error at index 3
            // against a loading row at index 0 gives -1 - 0 = -1, so the error comes first.
            int p1, p2;
            if (s1 == null) {
                p1 = 0;
            } else if (s1 == LOADING_STATUS) {
                p1 = 1;
            } else {
                p1 = -1;
            }

            if (s2 == null) {
                p2 = 0;
            } else if (s2 == LOADING_STATUS) {
                p2 = 1;
            } else {
                p2 = -1;
            }

            if (p1 != p2) {
                return p1 - p2;
            }
            // Equal ranks keep the original service order.
            return index - o.index;
        }
    }
}
