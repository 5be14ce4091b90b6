/*
 * Main screen controller that arranges code fragments in two containers, routes incoming intents,
 * and keeps the toolbar, drawer, add button and banner in step with the fragments shown. Intents
 * go through handleIntent and dispatchIntent into showFragment or showCodesList, which both end in
 * swapFragment. A back stack change posts a message to the main-looper handler, whose updateLayout
 * hides or shows the left list and then calls updateToolbar. updateToolbar reads toolbar
 * attributes from the theme of the right fragment, else the left, and passes the resulting color
 * to the drawer, fragments, toolbar, button and task description. The billing helper's connect
 * callbacks and the purchase result decide whether the banner and buy item remain.
 */
package gs.envios.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;

import gs.envios.app.background.BillingHelper;
import gs.envios.app.base.BaseAppCompatActivity;
import gs.envios.app.db.CodeDao;
import gs.envios.app.fragments.BannerAdFragment;
import gs.envios.app.fragments.CodesFragment;
import gs.envios.app.fragments.ColorChangeListener;
import gs.envios.app.fragments.DrawerFragment;
import gs.envios.app.fragments.DrawerItemIdProvider;
import gs.envios.app.fragments.EditCodeFragment;
import gs.envios.app.fragments.EventsFragment;
import gs.envios.app.fragments.FragmentProvider;
import gs.envios.app.fragments.IntervalProvider;
import gs.envios.app.fragments.SpacerFragment;
import gs.envios.app.fragments.ThemedFragment;
import gs.envios.app.links.LinkChecker;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;
import gs.util.FeedbackUtils;
import gs.util.animation.ColorDrawables;
import gs.util.animation.ToggleAnimator;
import gs.util.cache.CacheControl;
import gs.util.lang.StringUtils;
import gs.util.service.ServiceBinder;

import javax.annotation.Nullable;

/**
 * Acts as its own handler callback, back stack listener, add-button click listener and billing
 * service listener, so all of those callbacks land in the methods below.
 */
public abstract class MainActivityBase extends BaseAppCompatActivity implements Handler.Callback, FragmentManager.OnBackStackChangedListener,
        View.OnClickListener, ServiceBinder.ServiceListener<Object> {
    /**
     * Actions and extras read by dispatchIntent; the static intent builders below use the same
     * constants, so the keys written and the keys read come from one place.
     */
    private static final String ACTION_ADD_CODE = "gs.envios.app.ww.ACTION_ADD_CODE";
    private static final String ACTION_SCAN_CODE = "gs.envios.app.ww.ACTION_SCAN_CODE";
    private static final String ACTION_OPEN_CODE = "gs.envios.app.ww.ACTION_OPEN_CODE";
    private static final String EXTRA_ADD_CODE = "newCode";
    private static final String EXTRA_ADD_NAME = "newName";
    private static final String EXTRA_ADD_SERVICE = "newService";
    private static final String EXTRA_ADD_NOTES = "newNotes";
    private static final String EXTRA_CODE_ID = "codeId";
    /**
     * Key under which onSaveInstanceState stores the toolbar color that onCreate reapplies without
     * animation after recreation.
     */
    private static final String EXTRA_THEME_COLOR = "currentThemeColor";

    /**
     * Message codes for the handler: handleMessage runs updateLayout for the first and
     * updateToolbar for the second, and onPause drops both while they are pending.
     */
    private static final int MSG_UPDATE_LAYOUT = 1;
    private static final int MSG_UPDATE_TOOLBAR = 2;

    /**
     * Builds an add intent with no extras; dispatchIntent then finds no code or service and opens
     * an empty edit form.
     */
    public static Intent newAddCodeIntent(Context context) {
        return new Intent(context, MainActivity.class).setAction(ACTION_ADD_CODE);
    }

    /**
     * Only when both code and service are non-null does dispatchIntent look for an existing
     * matching code and open its events instead of the prefilled edit form; the other details may
     * be null.
     */
    public static Intent newPrefilledAddCodeIntent(Context context, @Nullable String name, String code,
                                                   @Nullable String service, @Nullable String notes) {
        return newAddCodeIntent(context).putExtra(EXTRA_ADD_NAME, name).putExtra(EXTRA_ADD_CODE, code)
                .putExtra(EXTRA_ADD_SERVICE, service).putExtra(EXTRA_ADD_NOTES, notes);
    }

    public static Intent newScanCodeIntent(Context context) {
        return new Intent(context, MainActivity.class).setAction(ACTION_SCAN_CODE);
    }

    /**
     * The id is read back with a default of -1, so passing -1 here makes dispatchIntent open
     * nothing.
     */
    public static Intent newOpenCodeIntent(Context context, long codeId) {
        return new Intent(context, MainActivity.class).setAction(ACTION_OPEN_CODE).putExtra(EXTRA_CODE_ID,
                codeId);
    }

    /**
     * Bundle holding the service string under the same key dispatchIntent reads as the added
     * code's service.
     */
    public static Bundle newServiceArguments(String service) {
        Bundle args = new Bundle(1);
        args.putString(EXTRA_ADD_SERVICE, service);
        return args;
    }

    @Inject
    private LinkChecker linkResolver;
    @Inject
    private ServiceRegistry serviceRegistry;
    @Inject
    private CacheControl resourceCleaner;
    @Inject
    private ShortcutsManager shortcuts;
    @Inject
    private CodeDao codeParser;

    /**
     * Bound to the main looper with this activity as callback, so both message codes are handled
     * on the UI thread by handleMessage.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Billing connection: bound in onCreate and unbound in onDestroy, and its state gates both the
     * banner removal and the buy menu item.
     */
    private final BillingHelper purchaseManager = new BillingHelper(this);
    /**
     * Registered in onStart and unregistered in onStop, so code events only arrive while the
     * activity is started.
     */
    private final CodeEventReceiver importReceiver = new CodeEventReceiver();

    private AppBarLayout appBarLayout;
    private DrawerLayout drawerLayout;
    private ToggleAnimator drawerToggle;
    private DrawerFragment drawerFragment;
    private FloatingActionButton addButton;
    /**
     * Read from resources in onCreate; when true the list stays visible beside the right
     * container, otherwise updateLayout hides the list while a right fragment is shown.
     */
    private boolean largeLandscape;
    /**
     * Enter animation for the list: slides in from the left in large landscape, from the right
     * otherwise.
     */
    private int fragmentAnimIn;
    private int animTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Resources res = getResources();
        largeLandscape = res.getBoolean(R.bool.largeLandscapeMode);
        fragmentAnimIn = largeLandscape? R.anim.fade_slide_in_left : R.anim.fade_slide_in_right;
        animTime = res.getInteger(R.integer.animTime);

        appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        // Drawer sliding drives the toggle's progress only while the drawer is enabled; while
        // disabled the toggle keeps the state setDrawerEnabled gave it.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                if(drawerLayout.isEnabled())
                    drawerToggle.setProgress(slideOffset);
            }
        });
        drawerToggle = new ToggleAnimator(this);
        drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.drawerContainer);
        addButton = (FloatingActionButton)findViewById(R.id.add);
        addButton.setOnClickListener(this);

        // Starts hidden; updateFabState decides when it appears.
        addButton.hide();

        // The service callbacks onConnected and onDisconnected below refresh the banner and menu
        // as billing connects or drops.
        purchaseManager.bind(this);

        // Only a fresh start adds the header spacer, banner and ongoing list and handles the
        // launch intent; after recreation the fragment manager restores the fragments, and only
        // the saved toolbar color is reapplied without animation so the bar does not fade from a
        // default color.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.headerFragmentContainer, new SpacerFragment())
                    .add(R.id.bannerFragmentContainer, new BannerAdFragment()).commit();

            showCodesList(false);

            handleIntent(getIntent());
        } else {
            int themeColor = savedInstanceState.getInt(EXTRA_THEME_COLOR);
            applyToolbarColor(getSupportActionBar(), themeColor, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // currentToolbarColor reads the last layer of a running transition, so the saved value is
        // the color being faded to.
        outState.putInt(EXTRA_THEME_COLOR, currentToolbarColor());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents without an action do nothing; actions not listed in dispatchIntent's switch also
        // fall through without effect.
        if(action != null) {
            dispatchIntent(intent, action);
        }
    }

    void dispatchIntent(final Intent intent, String action) {
        switch(action) {
            case ACTION_ADD_CODE:
                //Try to find code ourselves
                final String code = intent.getStringExtra(EXTRA_ADD_CODE);
                final String service = intent.getStringExtra(EXTRA_ADD_SERVICE);
                // Lookup needs both code and service; for example a code with a null service skips
                // the database and goes straight to a prefilled edit form.
                final Code parsedCode = code != null && service != null? codeParser.findByCodeAndService(code, service) : null;

                final String name = intent.getStringExtra(EXTRA_ADD_NAME);
                final String notes = intent.getStringExtra(EXTRA_ADD_NOTES);

                // An existing code opens its events themed for its service; otherwise an edit form
                // is prefilled with whichever extras were given, any of which may be null.
                showFragment(parsedCode != null?
                        EventsFragment.newInstance(parsedCode.id, serviceRegistry.getThemeResId(parsedCode.service)) :
                        EditCodeFragment.newWithDetails(name, code, service, notes, serviceRegistry.getAppThemeResId()));
                break;
            case ACTION_SCAN_CODE:
                showFragment(EditCodeFragment.newScanning(serviceRegistry.getAppThemeResId()));
                break;
            case ACTION_OPEN_CODE:
                final long codeId = intent.getLongExtra(EXTRA_CODE_ID, -1);
                // -1 is the default when the extra is missing, so such intents open nothing.
                if(codeId != -1) {
                    showFragment(EventsFragment.newInstance(codeId, serviceRegistry.getAppThemeResId()));
                }
                break;
            case Intent.ACTION_SEND:
                //Insert new code using text from action
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                String serviceName = intent.getStringExtra(EXTRA_ADD_SERVICE);

                // Blank or missing text opens nothing; the service extra is passed through even
                // when absent.
                if (!StringUtils.isBlank(text)) {
                    showFragment(EditCodeFragment.newWithDetails(null, text, serviceName, null, serviceRegistry.getAppThemeResId()));
                }
                break;
            case Intent.ACTION_VIEW:
                final Uri uri = intent.getData();
                // Links the checker cannot handle prompt the user: yes reopens the URI through a
                // chooser, report sends feedback containing the URI, and no just closes the
                // dialog.
                if(!linkResolver.canHandle(this, uri)) {
                    final Context context = this;
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.main_unknown_link_title)
                            .setMessage(R.string.main_unknown_link_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                            uri), null));
                                }
                            })
                            .setNeutralButton(R.string.report, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FeedbackUtils.sendFeedback(context, getString(R.string.report),
                                            getString(R.string.feedback_to),
                                            getString(R.string.feedback_subject),
                                            getString(R.string.main_unknown_link_feedback, uri));
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                }
                break;
        }
    }

    /**
     * Ongoing and archived lists each reuse the fragment found under their tag, so switching back
     * restores the existing instance instead of creating a new one.
     */
    public void showCodesList(boolean archive) {
        String tag = archive? "codesArchived" : "codesOngoing";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(fragment == null)
            fragment = CodesFragment.newInstance(archive);

        swapFragment(fragment, tag);
    }

    public void showFragment(Fragment fragment) {
        swapFragment(fragment, null);
    }

    /**
     * Code lists go into the left container without a back stack entry; every other fragment goes
     * into the right container, gets a back stack entry and swaps in its own header or a spacer.
     * Nothing happens when the fragment already sits in its target container, so a fragment is
     * never replaced with itself.
     */
    void swapFragment(Fragment fragment, String tag) {
        boolean primaryFragment = fragment instanceof CodesFragment;
        int containerId = primaryFragment? R.id.leftFragmentContainer : R.id.rightFragmentContainer;

        FragmentManager fmanager = getSupportFragmentManager();
        if(fmanager.findFragmentById(containerId) != fragment) {
            FragmentTransaction transaction = fmanager.beginTransaction()
                    //In/Out (pushing to backstack)
                    .setCustomAnimations(primaryFragment? fragmentAnimIn : R.anim.fade_slide_in_right, R.anim.fade_out,
                            //Pop out/in (popping from backstack)
                            primaryFragment? fragmentAnimIn : R.anim.fade_slide_in_right, R.anim.fade_out)
                    .replace(containerId, fragment, tag);

            // Because the header swap is part of the same back stack entry, popping it restores
            // the previous header along with the previous right fragment.
            if (!primaryFragment) {
                transaction.addToBackStack((String)null);

                //Set header fragment if required
                transaction.replace(R.id.headerFragmentContainer, fragment instanceof FragmentProvider?
                        ((FragmentProvider)fragment).getFragment() : new SpacerFragment());
            }

            transaction.commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getSupportActionBar().setHomeAsUpIndicator(drawerToggle);

        drawerFragment.clearSelection();
        updateLayout();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with removal in onStop; back stack changes while stopped schedule nothing, and
        // onPostResume brings the layout up to date on return.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        //Receive code events
        IntentFilter filter = new IntentFilter("gs.envios.app.ww.ACTION_CODE_DELETED");
        filter.addAction("gs.envios.app.ww.ACTION_IMPORT_CODES_REGISTERING");
        filter.addAction("gs.envios.app.ww.ACTION_IMPORT_CODES_USER_CHANGED");
        broadcastManager.registerReceiver(importReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(this);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        broadcastManager.unregisterReceiver(importReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports visibility to Application; onPause clears it again.
        Application.setActivityVisible(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending layout and toolbar updates are dropped here; onPostResume runs updateLayout
        // again.
        handler.removeMessages(MSG_UPDATE_LAYOUT);
        handler.removeMessages(MSG_UPDATE_TOOLBAR);
        Application.setActivityVisible(this, false);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch(id) {
            case R.id.add:
                EditCodeFragment f = EditCodeFragment.newAddCode();

                // Clears every back stack entry first so the new form replaces, rather than stacks
                // on, whatever was open on the right.
                popBackStack();
                showFragment(f);
                break;
            default:
                // Only the add button is registered with this listener; any other view reaching
                // here throws.
                throw new IllegalArgumentException("Unknown view:" + v.toString());
        }
    }

    @Override
    public void onConnected(ServiceBinder<? extends Object> sender, Object service) {
        refreshBanner();
    }

    @Override
    public void onDisconnected(ServiceBinder<? extends Object> sender) {
        refreshBanner();
    }

    /**
     * Removes the banner if the user bought the full upgrade.
     */
    private void refreshBanner() {
        // Removal needs both a bound helper and a confirmed upgrade; commitAllowingStateLoss lets
        // it run from a service callback even after state was saved.
        if(purchaseManager.isBound() && purchaseManager.isFullUpgraded(this)) {
            FragmentManager fragments = getSupportFragmentManager();
            Fragment fragment = fragments.findFragmentById(R.id.bannerFragmentContainer);
            if(fragment != null) {
                fragments.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

        //Refresh toolbar changes to adapt the layout
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The buy item shows only while billing is bound and the upgrade is not owned, so it stays
        // hidden until binding completes.
        MenuItem item = menu.findItem(R.id.buy);
        if(item != null)
            item.setVisible(purchaseManager.isBound() && !purchaseManager.isFullUpgraded(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // While the drawer is disabled, the home button goes back through the same call
                // that onSupportNavigateUp() uses.
                if(drawerLayout.isEnabled()) {
                    if(drawerLayout.isDrawerVisible(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            case R.id.buy:
                // Request code 1 is matched in onActivityResult to verify the purchase.
                purchaseManager.buyFullUpgrade(this, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                // Only a verified purchase removes the banner and thanks the user; other results
                // are ignored.
                if(purchaseManager.verifyPurchaseResult(resultCode, data)) {
                    refreshBanner();

                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.main_buy_thankyou_title)
                            .setMessage(R.string.main_buy_thankyou_message).setPositiveButton(android.R.string.ok, null).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases billing, flushes the cache control and dismisses any import progress dialog so
        // it does not outlive the window.
        purchaseManager.unbind(this);
        resourceCleaner.flush();
        if(importReceiver.progressDialog != null)
            importReceiver.progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        //We have to handle the drawer here
        if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else
            //Default back pressed
            super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        FragmentManager fmanager = getSupportFragmentManager();
        // Returns false when the back stack is empty so the caller's default up handling applies.
        if(fmanager.getBackStackEntryCount() > 0) {
            fmanager.popBackStack();
            return true;
        } else {
            return false;
        }
    }

    public void popBackStack() {
        // A null name with the inclusive flag pops every entry, leaving the list and the header
        // that was in place before the first entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The layout is not updated inside this callback but later, when the handler processes the
     * message.
     */
    @Override
    public void onBackStackChanged() {
        //Back stack changed: refresh the layout from the handler
        handler.sendEmptyMessage(MSG_UPDATE_LAYOUT);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown codes lets the Handler's own handleMessage run.
        switch(msg.what) {
            case MSG_UPDATE_LAYOUT:
                updateLayout();
                break;
            case MSG_UPDATE_TOOLBAR:
                updateToolbar();
                break;
            default:
                return false;
        }

        return true;
    }

    private void updateLayout() {
        final FragmentManager fmanager = getSupportFragmentManager();

        // Pending transactions run first so the container lookups below see the latest fragments.
        fmanager.executePendingTransactions();

        Fragment leftFragment = fmanager.findFragmentById(R.id.leftFragmentContainer);

        if(leftFragment != null) {
            //Find visible fragment on the right
            Fragment rightFragment = fmanager.findFragmentById(R.id.rightFragmentContainer);
            // A fragment still found in the container but no longer added counts as absent.
            if(rightFragment != null && !rightFragment.isAdded())
                rightFragment = null;

            // Example on a phone: opening events adds a right fragment, so the visible list is
            // hidden; popping it leaves no right fragment and the hidden list is shown again. In
            // large landscape a hidden list is shown at once with commitNow.
            if(!largeLandscape && leftFragment.isAdded()) {
                if(rightFragment != null && !leftFragment.isHidden()) {
                    //Hide primary fragment
                    fmanager.beginTransaction()
                            .setCustomAnimations(fragmentAnimIn, R.anim.fade_out)
                            .hide(leftFragment).commit();
                } else if(rightFragment == null && leftFragment.isHidden()) {
                    fmanager.beginTransaction()
                            .setCustomAnimations(fragmentAnimIn, R.anim.fade_out)
                            .show(leftFragment).commit();
                }
            } else if(largeLandscape && leftFragment.isHidden()) {
                fmanager.beginTransaction()
                        .setCustomAnimations(fragmentAnimIn, R.anim.fade_out)
                        .show(leftFragment).commitNow();
            }
        }

        // The toolbar is refreshed on every pass, even when no list is present.
        updateToolbar();
    }

    /**
     * Queues a toolbar refresh on the handler instead of running it in the caller's frame.
     */
    public void scheduleToolbarUpdate() {
        handler.sendEmptyMessage(MSG_UPDATE_TOOLBAR);
    }

    private void updateToolbar() {
        final FragmentManager fmanager = getSupportFragmentManager();
        if(fmanager == null)
            return;

        fmanager.executePendingTransactions();

        Fragment leftFrag = fmanager.findFragmentById(R.id.leftFragmentContainer);
        if(leftFrag != null && !leftFrag.isAdded())
            leftFrag = null;

        Fragment rightFrag = fmanager.findFragmentById(R.id.rightFragmentContainer);
        if(rightFrag != null && !rightFrag.isAdded())
            rightFrag = null;

        // The right fragment's theme wins over the left one; with neither themed the theme id is
        // 0.
        final int theme;
        if(rightFrag instanceof ThemedFragment)
            theme = ((ThemedFragment)rightFrag).resolveThemeResId();
        else
        if(leftFrag instanceof ThemedFragment)
            theme = ((ThemedFragment)leftFrag).resolveThemeResId();
        else
            theme = 0;

        // Attributes are read through a wrapper of that theme, with the toolbar style attribute as
        // default style.
        final Context ctx = new ContextThemeWrapper(this, theme);
        final TypedArray a = ctx.obtainStyledAttributes(null, AppResources.Styleable.ToolbarTheme, R.attr.toolbarStyle, 0);

        final int display, statusBarColor;
        final CharSequence title, subtitle;
        final Drawable homeIcon;
        final ColorStateList primaryColor;

        try {
            // Values are read by position in the ToolbarTheme attribute array; the first holds the
            // display options later passed to the action bar.
            display = a.getInt(1, 0);
            title = a.getText(4);
            subtitle = a.getText(3);

            int homeIconId = a.getResourceId(2, 0);
            // A missing icon resource gives a null icon.
            homeIcon = homeIconId == 0? null : android.support.v7.content.res.AppCompatResources.getDrawable(ctx, homeIconId);

            // This holds a color resource id, not a color value. applyStatusBarColor resolves it;
            // a theme without one takes the app's primary color.
            statusBarColor = a.getResourceId(0, R.color.primary);
            // The same resource gives the color state list whose default color tints toolbar,
            // drawer, fragments and add button.
            primaryColor = android.support.v7.content.res.AppCompatResources.getColorStateList(ctx, statusBarColor);
        } finally {
            // Recycled in finally so the array is released even if a lookup throws.
            a.recycle();
        }

        //Apply tint to drawer
        drawerFragment.onTintChanged(theme, primaryColor);

        //Apply tint to fragments if they implement the interface
        if(leftFrag instanceof ColorChangeListener) {
            ((ColorChangeListener)leftFrag).onTintChanged(theme, primaryColor);
        }
        if(rightFrag instanceof ColorChangeListener) {
            ((ColorChangeListener)rightFrag).onTintChanged(theme, primaryColor);
        }

        // Apply changes
        applyToolbarState(display, title, subtitle, homeIcon, primaryColor);

        // Enable drawer if applicable
        updateDrawerState(leftFrag, rightFrag);

        // Toggle fab
        updateFabState(leftFrag, rightFrag, primaryColor);

        // Tint the task description if supported (Lollipop)
        applyStatusBarColor(statusBarColor);

        // The app bar is expanded on each update so a collapsed toolbar shows the new state.
        appBarLayout.setExpanded(true);
    }

    private void applyToolbarState(int displayOptions, CharSequence title, CharSequence subtitle,
                                   Drawable homeIcon, ColorStateList primaryColor) {
        // Only the default color of the state list is used for the toolbar background.
        final int primaryColorValue = primaryColor.getDefaultColor();

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(displayOptions);
        actionBar.setTitle(title);
        actionBar.setSubtitle(subtitle);
        actionBar.setIcon(homeIcon);
        applyToolbarColor(actionBar, primaryColorValue, true);
    }

    private int currentToolbarColor() {
        Drawable background = appBarLayout.getBackground();

        // The last layer of a transition holds its target color, so a change still animating
        // reports where it ends.
        if(background instanceof TransitionDrawable) {
            TransitionDrawable trans = (TransitionDrawable)background;
            background = trans.getDrawable(trans.getNumberOfLayers() - 1);
        }

        return ColorDrawables.getDrawableColor((ColorDrawable)background);
    }

    /**
     * Animated changes fade from the current color to the new one and are skipped when the color
     * is unchanged; the immediate branch sets plain color drawables. Toolbar and app bar each get
     * their own drawable instance, since a drawable holds a single callback and cannot back two
     * views.
     */
    private void applyToolbarColor(android.support.v7.app.ActionBar actionBar, int primaryColorValue, boolean animate) {
        if(animate) {
            int startColor = currentToolbarColor();

            if(startColor != primaryColorValue) {
                Drawable toolbarBackground = createColorTransition(startColor, primaryColorValue);
                Drawable appbarBackground = createColorTransition(startColor, primaryColorValue);

                actionBar.setBackgroundDrawable(toolbarBackground);
                appBarLayout.setBackgroundDrawable(appbarBackground);
            }
        } else {
            Drawable bg = new ColorDrawable(primaryColorValue);
            actionBar.setBackgroundDrawable(bg);
            appBarLayout.setBackgroundDrawable(bg.getConstantState().newDrawable());
        }
    }

    private Drawable createColorTransition(int startColor, int endColor) {
        TransitionDrawable trans = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(startColor),
                new ColorDrawable(endColor)
        });

        // The fade starts at creation and lasts animTime milliseconds, read from resources.
        trans.startTransition(animTime);
        return trans;
    }

    private void updateDrawerState(Fragment leftFragment, Fragment rightFragment) {
        //Determine which drawer item should be first selected
        int drawerItemId = rightFragment instanceof DrawerItemIdProvider && rightFragment.isAdded() ?
                ((DrawerItemIdProvider)rightFragment).getDrawerItemId() :
                (leftFragment instanceof DrawerItemIdProvider && leftFragment.isAdded()?
                        ((DrawerItemIdProvider)leftFragment).getDrawerItemId() : 0);

        // The drawer is usable in large landscape or when no right fragment is open; on a phone
        // with a detail screen open, home pops the back stack instead.
        setDrawerEnabled(largeLandscape || rightFragment == null || !rightFragment.isAdded());

        //Update drawer
        drawerFragment.setCheckedMenuItem(drawerItemId);
    }

    @TargetApi(21)
    private void updateFabState(Fragment leftFragment, Fragment rightFragment, ColorStateList primaryColor) {
        addButton.setBackgroundTintList(primaryColor);

        // Example: on a phone, the ongoing list with nothing on the right shows the button, and
        // opening events hides it; in large landscape it shows beside anything but an edit form.
        // Archived lists never show it.
        boolean showAdd = leftFragment instanceof CodesFragment && !((CodesFragment)leftFragment).isArchived()
                && ((!largeLandscape && rightFragment == null) || (largeLandscape && !(rightFragment instanceof EditCodeFragment)));
        if(showAdd) {
            addButton.show();
        } else {
            addButton.hide();
        }
    }

    @TargetApi(21)
    private void applyStatusBarColor(int statusBarColor) {
        //Task descriptions are only available since Lollipop
        if(Build.VERSION.SDK_INT >= 21) {
            // The default primary color maps to the darker primary variant; themed colors are used
            // as given.
            if(statusBarColor == R.color.primary)
                statusBarColor = R.color.primaryDark;

            int statusBarColorValue = getResources().getColor(statusBarColor);
            // Only a color is supplied for the task description; label and icon are passed as
            // null.
            ActivityManager.TaskDescription desc = new ActivityManager.TaskDescription(null, null, statusBarColorValue);

            setTaskDescription(desc);
        }
    }

    /**
     * The right fragment wins over the left, and each must be added; returns -2 when neither
     * provides a code id.
     */
    public long currentCodeId() {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment secondFragment = fragments.findFragmentById(R.id.leftFragmentContainer);
        Fragment firstFragment = fragments.findFragmentById(R.id.rightFragmentContainer);

        if(firstFragment instanceof IntervalProvider && firstFragment.isAdded()) {
            return ((IntervalProvider)firstFragment).getCodeId();
        } else if(secondFragment instanceof IntervalProvider && secondFragment.isAdded()) {
            return ((IntervalProvider)secondFragment).getCodeId();
        } else {
            return -2L;
        }
    }

    private void setDrawerEnabled(boolean enabled) {
        drawerLayout.setEnabled(enabled);
        // The toggle's checked state follows the enabled state, and a disabled drawer is closed so
        // it cannot stay open over a detail screen.
        drawerToggle.setChecked(enabled);

        if(!enabled)
            drawerLayout.closeDrawers();
    }

    /**
     * Handles the three actions registered in onStart and holds at most one progress dialog for an
     * import registration.
     */
    private class CodeEventReceiver extends BroadcastReceiver {
        private ProgressDialog progressDialog;

        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case "gs.envios.app.ww.ACTION_CODE_DELETED":
                    // A deleted code clears the whole back stack so its detail screen does not
                    // remain open.
                    popBackStack();
                    break;
                case "gs.envios.app.ww.ACTION_IMPORT_CODES_USER_CHANGED":
                    if(drawerFragment != null) {
                        drawerFragment.clearSelection();
                    }
                    // Cancels and forgets the dialog so a later registering event can show a new
                    // one.
                    if(progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    break;
                case "gs.envios.app.ww.ACTION_IMPORT_CODES_REGISTERING":
                    // Skipped when a dialog is already shown or the activity is finishing; the
                    // dialog is indeterminate and cancelable, titled with the provider extra.
                    if(progressDialog == null && !MainActivityBase.this.isFinishing()) {
                        final CharSequence provider = intent.getCharSequenceExtra("provider");
                        progressDialog = ProgressDialog.show(MainActivityBase.this, provider,
                                getString(R.string.meli_dialog_complete_registration), true, true);
                    }
                    break;
            }
        }
    }
}
