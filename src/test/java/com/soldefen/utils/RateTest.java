/*
 * Checks when AppRater.maybeShowRateDialog puts up the rating prompt, what each answer does, and
 * how CustomRatingBar draws and animates its stars, all on a SplashActivity built before each
 * test. Preconditions are set by writing the usage, close-count, high-rating and last-shown
 * preferences directly. A prompt counts as shown when Robolectric's list of shown dialogs grows.
 * Answers are checked through the activities started, the preferences written, and the strings
 * Events records under Rate_guidance_close and Rate_guidance_impression. Star state is read back
 * as the drawable resource each star's background was created from.
 */
package com.soldefen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.mastervpn.lite.R;
import com.soldefen.toy.Events;
import com.soldefen.toy.SplashActivity;
import com.soldefen.toy.ToyApplication;
import com.soldefen.utils.widget.CustomRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rate prompt's rules and answers, and the star bar.
 */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private static final String TODAY = "com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY";
    private static final String CLOSES = "com.soldefen.toy.SHARED.PREF.PRESS.EVALUATE.CLOSE.BTN.COUNT";
    private static final String HIGH = "com.soldefen.toy.SHARED.PREF.USER.EVALUATE.HIGH.IN.MARKET";
    private static final String LAST_SHOWN = "com.soldefen.toy.SHARED.PREF.LAST.SHOW.EVALUATE.TIME";
    private static final String CONNECT = "com.soldefen.toy.stage.connect";

    /**
     * The same preferences AppRater reads its rules from and writes answers to.
     */
    private final SharedPreferences prefs = ToyApplication.sharedPreferences;
    private SplashActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private boolean show(String stage) {
        // Counting dialogs before and after the call, rather than checking the latest one, keeps a
        // prompt shown earlier in the same test from passing as a new one.
        int before = ShadowDialog.getShownDialogs().size();
        AppRater.maybeShowRateDialog(activity, prefs, stage, null,
                ToyApplication.getConnectivityManager(), ToyApplication.getTelephonyManager(), ToyApplication.getWifiManager());
        return ShadowDialog.getShownDialogs().size() > before;
    }

    private boolean shows(String stage, int alltime, int today, long lastShown, int closes, boolean high) {
        // clear() first, so nothing from an earlier call leaks in; commit() writes synchronously,
        // before AppRater reads.
        prefs.edit().clear().putInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME", alltime).putInt(TODAY, today)
                .putLong(LAST_SHOWN, lastShown).putInt(CLOSES, closes).putBoolean(HIGH, high).commit();
        return show(stage);
    }

    /**
     * Shows the prompt to an eligible user and taps the given star, 0 for none.
     */
    private Dialog showAndRate(int star) {
        // Unlike shows, this keeps the other preferences, so a close count or high rating left by
        // an earlier answer in the same test still applies; 5 uses today and a last-shown time of
        // 0 meet the rules checked below.
        prefs.edit().putInt(TODAY, 5).putLong(LAST_SHOWN, 0).commit();
        assertTrue(show(CONNECT));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Stars are 1-based for the caller and 0-based as children: star 4 taps child 3.
        if (star > 0) {
            ((CustomRatingBar) dialog.findViewById(AppResources.ViewIds.rating)).getChildAt(star - 1).performClick();
        }
        return dialog;
    }

    @Test
    public void thePromptShowsOnlyToRegularUsersWhoHaveNotAnsweredIt() {
        long hour = 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        String disconnect = "com.soldefen.toy.stage.disconnect";
        // Each row changes one input from an eligible base. Five uses today passes and 4 fails,
        // for the connect and disconnect stages alike, and any other stage fails. The all-time
        // count, 0 or 20, decides none of these cases.
        assertTrue(shows(CONNECT, 0, 5, 0, 0, false));
        // Last shown 6 hours ago with 2 closes still shows, while 4 hours ago or 3 closes does
        // not. So the required gap lies between 4 and 6 hours, and the prompt stops once the close
        // count reaches 3.
        assertTrue(shows(CONNECT, 20, 5, now - 6 * hour, 2, false));
        assertFalse(shows(CONNECT, 20, 4, 0, 0, false));
        assertTrue(shows(disconnect, 0, 5, 0, 0, false));
        assertFalse(shows(disconnect, 0, 4, 0, 0, false));
        assertFalse(shows("other", 20, 5, 0, 0, false));
        // A user already marked as rating high is not asked again.
        assertFalse(shows(CONNECT, 20, 5, 0, 0, true));
        assertFalse(shows(CONNECT, 20, 5, now - 4 * hour, 0, false));
        assertFalse(shows(CONNECT, 20, 5, 0, 3, false));
    }

    @Test
    public void aHighRatingOpensTheStoreAndTheWebPageWithoutIt() {
        Dialog dialog = showAndRate(4);

        // A rating of 4 goes straight to the store link, dismisses the dialog and sets the
        // high-rating flag.
        assertEquals("market://details?id=com.mastervpn.lite", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean(HIGH, false));
        assertTrue(Events.named("Rate_guidance_close").get(0).contains("Star_selected=4"));

        // From here Robolectric starts only activities that some component resolves; the browser
        // registered below handles http but nothing handles market, so openMarket must fall back
        // to the web address.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("web", "Browser"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("web", "Browser"), web);
        AppRater.openMarket(activity);
        assertEquals("http://play.google.com/store/apps/details?id=com.mastervpn.lite",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLowRatingOffersFeedbackAndClosingCounts() {
        // No star, then the close button: this counts as one close and is logged as a close rather
        // than a rating.
        showAndRate(0).findViewById(AppResources.ViewIds.btn_evaluate_close).performClick();
        assertEquals(1, prefs.getInt(CLOSES, 0));
        assertTrue(Events.named("Rate_guidance_close").get(0).contains("Star_selected=close button"));

        // This prompt still shows because one close is below the count of 3 that blocks it above.
        Dialog dialog = showAndRate(3);
        View help = dialog.findViewById(AppResources.ViewIds.btn_help_to_improve);
        // Three stars is low: the help button appears and no high rating is recorded, unlike the 4
        // in the test before.
        assertEquals(View.VISIBLE, help.getVisibility());
        assertFalse(prefs.getBoolean(HIGH, false));
        help.performClick();

        // Help opens a chooser around a message/rfc822 intent, the MIME type for mail messages.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Index 1, because the close event from the first prompt sits at 0.
        String close = Events.named("Rate_guidance_close").get(1);
        assertTrue(close.contains("Star_selected=3") && close.contains("Feedback=click"));
        // One impression for each prompt shown.
        assertEquals(2, Events.named("Rate_guidance_impression").size());
    }

    private static int drawn(View star) {
        // The resource id the background was created from tells which star image is showing.
        return shadowOf(star.getBackground()).getCreatedFromResId();
    }

    @Test
    public void tappingAStarFillsItAndThoseBeforeItAndReportsIt() {
        activity.setContentView(R.layout.layout_rate);
        CustomRatingBar bar = (CustomRatingBar) activity.findViewById(AppResources.ViewIds.rating);
        final List<Integer> ratings = new ArrayList<>();
        // The outer listener receives the 1-based rating of the tapped star.
        bar.setOuterListener(ratings::add);

        // Child 2 is the third star, so the reported rating is 3.
        bar.getChildAt(2).performClick();

        assertEquals(List.of(3), ratings);
        // Stars up to and including the tapped one switch to star_2; the last two keep their own
        // drawables, star_6 and star_7.
        int[] expected = {R.drawable.star_2, R.drawable.star_2, R.drawable.star_2, R.drawable.star_6, R.drawable.star_7};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], drawn(bar.getChildAt(i)));
        }
    }

    @Test
    public void theStarsAnimateInAndOutWhenAttached() {
        // each animation ends at once, so the posted delays alone set the pace
        ValueAnimator.setDurationScale(0f);
        activity.setContentView(R.layout.layout_rate);
        CustomRatingBar bar = (CustomRatingBar) activity.findViewById(AppResources.ViewIds.rating);

        // every star enters filled, one after another; the main looper's tasks run one by one
        int[] filledAt = {-1, -1, -1, -1, -1};
        // The loop is bounded at 2000 tasks; a star still at -1 afterwards fails the check below.
        for (int task = 0; task < 2000; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int i = 0; i < 5; i++) {
                // Only the first task after which a star shows star_2 is recorded.
                if (filledAt[i] < 0 && drawn(bar.getChildAt(i)) == R.drawable.star_2) {
                    filledAt[i] = task;
                }
            }
        }
        for (int i = 1; i < 5; i++) {
            // Each star must be filled, and strictly later than the one before: {3, 7, 11, 15, 19}
            // passes, while two stars filling in the same task, or any -1, fails. The array is
            // printed as the failure message.
            assertTrue(Arrays.toString(filledAt), filledAt[i - 1] >= 0 && filledAt[i] > filledAt[i - 1]);
        }

        // and leaves again, back to its own drawable
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int[] own = {R.drawable.star_3, R.drawable.star_4, R.drawable.star_5, R.drawable.star_6, R.drawable.star_7};
        for (int i = 0; i < 5; i++) {
            assertEquals(own[i], drawn(bar.getChildAt(i)));
            // Alpha and scale back at 1 show the stars ended at their resting values, not partway
            // through.
            assertEquals(1.0f, bar.getChildAt(i).getAlpha(), 0);
            assertEquals(1.0f, bar.getChildAt(i).getScaleX(), 0);
        }
    }
}
