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

import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;

import gs.envios.app.ww.R;

/**
 * Hosts a banner that slides in when its listener first fires. When the "delay" argument is
 * positive, it also sets up an interstitial that s_() triggers at most once per "interval".
 */
public class BannerAdFragment extends android.support.v4.app.j implements android.support.v4.app.o.b_2 {

    private com.google.android.gms.ads.f bannerView;
    private com.google.android.gms.ads.i interstitial;

    /**
     * A value of 0 disables the interstitial. It is set from "delay" and kept across recreation as
     * "showTime".
     */
    private long nextAdTime;

    private Animation slideIn;

    @Override
    public void a(Bundle savedInstanceState) {

        super.a(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle args = l();
            if (args != null) {
                long delay = args.getLong("delay");
                // A zero, missing or negative delay, or absent arguments, leaves this at 0. A
                // delay of 60000 first allows the interstitial one minute after creation.
                nextAdTime = (delay > 0) ? System.currentTimeMillis() + delay : 0;
            }
        }
        else
            nextAdTime = savedInstanceState.getLong("showTime");
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putLong("showTime", nextAdTime);
    }

    private d_2 createAdRequest() {
        return new d_2.a_2()
                .b("B3EEABB8EE11C2BE770B684D95219ECB")
                .a();
    }

    @Override
    public void d(Bundle savedInstanceState) {

        super.d(savedInstanceState);

        // Only built when a delay was configured. s_() checks for null before use.
        if (nextAdTime > 0) {
            Context context = n();
            interstitial = new com.google.android.gms.ads.i(context);
            interstitial.a(b(R.string.admob_unit_id_intersticial));
            interstitial.a(createAdRequest());
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        bannerView = new com.google.android.gms.ads.f(n());

        bannerView.setVisibility(View.GONE);
        bannerView.setAdUnitId(b(R.string.admob_unit_id_banner));
        bannerView.setAdSize(e_2.g);
        bannerView.setAdListener(new com.google.android.gms.ads.b_2() {

            @Override
            public void a() {
                // Animates only the first time, while the banner is still hidden. Later callbacks
                // find it visible and do nothing.
                if (bannerView.getVisibility() == View.GONE) {
                    bannerView.startAnimation(slideIn);
                    bannerView.setVisibility(View.VISIBLE);
                }
            }
        });
        bannerView.a(createAdRequest());
        bannerView.setLayoutParams(params);

        // The listener reads slideIn only when it runs, not when it is created.
        slideIn = AnimationUtils.loadAnimation(n(), R.anim.abc_slide_in_bottom);

        return bannerView;
    }

    @Override
    public void g() {
        super.g();
        r().a(this);
    }

    @Override
    public void h() {
        super.h();
        r().b(this);
    }

    @Override
    public void A() {
        super.A();
        bannerView.a();
    }

    @Override
    public void B() {
        super.B();
        bannerView.b();
    }

    @Override
    public void C() {
        super.C();
        bannerView.c();
    }

    @Override
    public void s_() {

        // Needs the current time strictly past nextAdTime. Each trigger moves the next one
        // "interval" ms ahead, so an interval of 300000 waits five minutes. A missing "interval"
        // reads as 0.
        if (interstitial != null && System.currentTimeMillis() > nextAdTime) {

            Bundle args = l();

            nextAdTime = System.currentTimeMillis() + args.getLong("interval");
            interstitial.a();
        }
    }
}
