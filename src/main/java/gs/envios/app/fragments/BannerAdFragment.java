/*
 * Shows a smart banner ad and, optionally, interstitial ads. The banner stays hidden until it
 * loads its first ad. nextAdTime carries the interstitial schedule across state saves. While the
 * fragment is started it listens to its FragmentManager's back stack. Each back-stack change after
 * nextAdTime shows the interstitial, pushes nextAdTime forward by the "interval" argument, and
 * starts loading the next interstitial.
 */
package gs.envios.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import gs.envios.app.ww.R;

/**
 * Hosts a banner that slides in when its listener first fires. When the "delay" argument is
 * positive, it also sets up an interstitial that onBackStackChanged() triggers at most once per "interval".
 */
public class BannerAdFragment extends android.support.v4.app.Fragment implements android.support.v4.app.FragmentManager.OnBackStackChangedListener {

    private com.google.android.gms.ads.AdView bannerView;
    private com.google.android.gms.ads.InterstitialAd interstitial;

    /**
     * 0 means no interstitial is used. Otherwise this is the epoch-millisecond time after which
     * the next back-stack change may show one.
     */
    private long nextAdTime;

    private Animation slideIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The schedule is only computed on a fresh creation; a restored instance keeps its saved
        // time, so the delay does not restart. With no arguments nextAdTime stays 0. With a delay
        // of 30000, the first interstitial is possible 30 seconds after creation.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                long delay = args.getLong("delay");
                nextAdTime = (delay > 0) ? System.currentTimeMillis() + delay : 0;
            }
        }
        else
            nextAdTime = savedInstanceState.getLong("showTime");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("showTime", nextAdTime);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only built when a delay was configured. onBackStackChanged() checks for null before use.
        if (nextAdTime > 0) {
            Context context = getContext();
            interstitial = new com.google.android.gms.ads.InterstitialAd(context);
            interstitial.setAdUnitId(getString(R.string.admob_unit_id_intersticial));
            interstitial.loadAd(createAdRequest());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        bannerView = new com.google.android.gms.ads.AdView(getContext());

        bannerView.setVisibility(View.GONE);
        bannerView.setAdUnitId(getString(R.string.admob_unit_id_banner));
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
                // The GONE check makes the slide-in play only on the first load, not when the
                // banner loads a later ad.
                if (bannerView.getVisibility() == View.GONE) {
                    bannerView.startAnimation(slideIn);
                    bannerView.setVisibility(View.VISIBLE);
                }
            }
        });
        bannerView.loadAd(createAdRequest());
        bannerView.setLayoutParams(params);

        slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.abc_slide_in_bottom);

        return bannerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering only between onStart() and onStop() keeps interstitials from showing while
        // the fragment is not started.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The AdView is paused, resumed and destroyed along with the fragment's own lifecycle.
        bannerView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bannerView.destroy();
    }

    @Override
    public void onBackStackChanged() {

        // The test is strict, so a back-stack change in the same millisecond as nextAdTime does
        // not show an ad.
        if (interstitial != null && System.currentTimeMillis() > nextAdTime) {

            Bundle args = getArguments();

            // For an interval of 60000, the next interstitial waits at least 60 seconds. If
            // "interval" is absent, getLong() returns 0 and any later back-stack change qualifies.
            nextAdTime = System.currentTimeMillis() + args.getLong("interval");
            interstitial.show();
            // A new ad is requested right after showing, so one can be ready for the next time.
            interstitial.loadAd(createAdRequest());
        }
    }
}
