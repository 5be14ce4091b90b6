/*
 * Lists the status of every service by running one loader per service and feeding each result into
 * a ServiceStatusAdapter. Loader ids are the services' positions in the registry list, the same
 * indices the adapter uses. Each started loader raises the pending count that drives the refresh
 * spinner, and each finished loader lowers it. A swipe refresh restarts all loaders.
 */
package gs.envios.app.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import gs.envios.app.Application;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.ww.R;
import gs.envios.core.model.ApiError;

import java.util.List;
import java.util.Locale;

/**
 * Shows the status of each service.
 */
public class ServiceStatusFragment extends SwipeRefreshFragment
        implements LoaderManager.LoaderCallbacks<ApiError>, DrawerItemIdProvider {

    public static ServiceStatusFragment newInstance() {
        ServiceStatusFragment f = new ServiceStatusFragment();
        // The theme goes into the arguments, where ThemedFragment reads it back.
        f.setArguments(withTheme(new Bundle(1), R.style.AppTheme_ServiceStatus));
        return f;
    }

    @Inject
    private ServiceRegistry serviceRepository;

    private RecyclerView recyclerView;
    private ServiceStatusAdapter adapter;

    public ServiceStatusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.service_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before the view, so onViewCreated(View, Bundle) can attach it.
        adapter = new ServiceStatusAdapter(serviceRepository.getServices());
        loadAll(false);
    }

    private void loadAll(boolean refresh) {
        LoaderManager m = getLoaderManager();

        Locale locale = Application.getLocale(getContext());
        List<ServiceRegistry.ServiceInfo> serviceInfos = serviceRepository.getServices();
        for (int i = 0, c = serviceInfos.size(); i < c; i++) {
            ServiceRegistry.ServiceInfo info = serviceInfos.get(i);
            Bundle args = StatusFragment.createArgs(info.key, locale, refresh);

            // initLoader reuses a loader that already exists for the id, while restartLoader
            // discards it and loads afresh.
            if (refresh) {
                m.restartLoader(i, args, this);
            } else {
                m.initLoader(i, args, this);
            }
            incrementPending();
        }
    }

    @Override
    public android.support.v4.content.Loader<ApiError> onCreateLoader(int id, Bundle args) {
        // Marks the row as loading, which shows the spinner until onLoadFinished runs.
        adapter.setStatus(id, null);
        return new StatusFragment(getContext(), args);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<ApiError> loader, ApiError data) {
        // A null result becomes LOADING_STATUS, so the row leaves the loading state and shows the
        // good icon.
        adapter.setStatus(loader.getId(),
                (data == null) ? ServiceStatusAdapter.LOADING_STATUS : data);
        // Pairs with the incrementPending call in loadAll.
        decrementPending();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<ApiError> loader) {
        // do nothing
    }

    @Override
    protected void onRefresh() {
        loadAll(true);
    }

    @Override
    public int getDrawerItemId() {
        // Matches the drawer_service_status item that opens this screen in
        // NavigationDrawerFragment.
        return R.id.drawer_service_status;
    }
}
