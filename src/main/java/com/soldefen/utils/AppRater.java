/*
 * Decides whether to show a rate-the-app dialog and builds it. maybeShowRateDialog reads usage
 * counters, a last-shown timestamp, a close-press count and a high-rating flag from
 * SharedPreferences, and calls showRateDialog only when every gate passes. showRateDialog inflates
 * the layout, wires the listeners, records the show time and logs an impression. A choice above 3
 * opens the store listing through openMarket and sets the flag that stops later shows. A lower
 * choice reveals a button that calls sendFeedbackEmail. The close button raises the counter the
 * gate also reads, so dialog and gate share state only through those preference keys.
 */
package com.soldefen.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldefen.reporter.report.FlurryReporter;
import com.soldefen.utils.widget.CustomRatingBar;

import java.util.Random;

/**
 * Only static helpers with no instance fields, so all state that persists between shows lives in
 * the SharedPreferences passed in.
 */
public class AppRater {

    /**
     * Opens the store page for this app's own package id, trying the market: scheme first and
     * falling back to the web listing when no installed activity handles that scheme.
     */
    public static void openMarket(Context context) {
        String APP_PNAME = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + APP_PNAME);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity off the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in its own task rather than on top of the caller's task.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // The fallback intent carries none of the flags above; if no browser handles it
            // either, ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME)));
        }
    }

    /**
     * Builds a send intent with one fixed recipient, a fixed subject and an empty body; the
     * message/rfc822 type limits the targets to apps that accept mail.
     */
    public static void sendFeedbackEmail(Context context) {
        String to[] = new String[] { "feedback@mail.example" };
        String title = "Help us to improve";

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, title);
        email.putExtra(Intent.EXTRA_TEXT, "");

        // The chooser wrapper shows the app picker on every call instead of going straight to a
        // remembered default.
        context.startActivity(Intent.createChooser(email, "Select email application."));
    }

    /**
     * Wraps the view in a plain Dialog that the back key and outside touches cannot cancel, so it
     * closes only when a listener calls dismiss. The caller must still call show.
     */
    public static Dialog createDialog(AppCompatActivity context, View content) {
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(content);
        return dialog;
    }

    /**
     * Precondition: the layout behind layout_rate must contain the four views looked up below with
     * matching types, because findViewById returns null for a missing id and the first call on
     * that view would then throw.
     */
    private static void showRateDialog(
            final AppCompatActivity context,
            ViewGroup container,
            final SharedPreferences prefs,
            final ConnectivityManager cm,
            final TelephonyManager tm,
            final WifiManager wifi) {
        View dialog_content_view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.layout_rate, container, false);
        TextView tv_evaluate_txt = (TextView) dialog_content_view.findViewById(AppResources.ViewIds.tv_evaluate_txt);
        Button btn_evaluate_close = (Button) dialog_content_view.findViewById(AppResources.ViewIds.btn_evaluate_close);
        final CustomRatingBar rating = (CustomRatingBar) dialog_content_view.findViewById(AppResources.ViewIds.rating);
        final Button btn_help_to_improve = (Button) dialog_content_view.findViewById(AppResources.ViewIds.btn_help_to_improve);
        // The feedback button stays hidden until a rating of 3 or lower is chosen. The close
        // handler later uses its visibility to tell whether such a rating happened.
        btn_help_to_improve.setVisibility(View.GONE);
        final Dialog dialog = createDialog(context, dialog_content_view);
        // One builder is shared by all three listeners, so values set on it add up before the
        // single send. For example, choosing 2 stars and then pressing the feedback button sends
        // one event carrying star "2" and feedback "click".
        final FlurryReporter.Builder reporter = new FlurryReporter.Builder().
                basePara(cm, tm, wifi).
                name("Rate_guidance_close");

        //listener
        rating.setOuterListener(new CustomRatingBar.OnRatingSelectedListener() {
            @Override
            public void onRatingSelected(int position) {
                // The position is recorded before the branch, so both high and low choices carry
                // it in whatever event is finally sent.
                reporter.withStarSelected("" + position);
                // Only ratings above 3 take the market path. Lower ones leave the dialog open, so
                // the user can still pick again and reach this branch.
                if (position > 3) {
                    AppRater.openMarket(context);
                    // Setting this flag makes every later maybeShowRateDialog call skip the
                    // dialog. It is written after the market intent starts, so it is not stored if
                    // openMarket throws.
                    prefs.edit().putBoolean("com.soldefen.toy.SHARED.PREF.USER.EVALUATE.HIGH.IN.MARKET", true).apply();
                    dialog.dismiss();
                    reporter.send(context);
                } else {
                    // A low rating keeps the dialog open and only reveals the feedback button.
                    // Nothing is sent yet; the event goes out when the user presses feedback or
                    // close.
                    btn_help_to_improve.setVisibility(View.VISIBLE);
                }
            }
        });

        btn_help_to_improve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppRater.sendFeedbackEmail(context);
                dialog.dismiss();
                // The event is sent after dismissal and keeps any star value set earlier on the
                // shared builder.
                reporter.withFeedback("click").send(context);
            }
        });

        //content
        int lower_bound = 30;
        int upper_bound = 80;
        // nextInt(80 - 30) returns 0 to 49, so percent ranges from 30 to 79 and never reaches
        // upper_bound itself.
        int percent = new Random().nextInt(upper_bound - lower_bound) + lower_bound;
        SpannableString message = new SpannableString("Speed boosted by " + percent + "%, is this worth 5 star?");
        // "Speed boosted by " is 17 characters long, so the range 17 to 20 covers exactly the two
        // digits and the percent sign. This holds because percent always has two digits; with
        // percent 45, the text "45%" is coloured.
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#91B255")), 17, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_evaluate_txt.setText(message);

        btn_evaluate_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts close presses across shows; maybeShowRateDialog stops showing once this
                // count reaches 3.
                prefs.edit().putInt("com.soldefen.toy.SHARED.PREF.PRESS.EVALUATE.CLOSE.BTN.COUNT", prefs.getInt("com.soldefen.toy.SHARED.PREF.PRESS.EVALUATE.CLOSE.BTN.COUNT", 0) + 1).apply();
                // A visible feedback button means a rating of 3 or lower was chosen, so the close
                // is logged as feedback. Otherwise no rating was picked and the close is logged in
                // the star field.
                if (btn_help_to_improve.getVisibility() == View.VISIBLE) {
                    reporter.withFeedback("close button");
                } else {
                    reporter.withStarSelected("close button");
                }
                reporter.send(context);
                dialog.dismiss();
            }
        });
        // The dialog is shown before the timestamp is written, so the five-hour gate counts from
        // this show.
        dialog.show();

        // maybeShowRateDialog reads this timestamp to block another show within five hours.
        prefs.edit().putLong("com.soldefen.toy.SHARED.PREF.LAST.SHOW.EVALUATE.TIME", System.currentTimeMillis()).apply();

        // The impression uses a new builder so its name and fields do not mix with the shared
        // close reporter, which is sent later by one of the listeners.
        new FlurryReporter.Builder().
                basePara(cm, tm, wifi).
                name("Rate_guidance_impression").
                send(context);
    }

    /**
     * The state string picks which candidacy rule applies. The suppression gates that follow apply
     * to every candidate, whichever rule made it one, and the dialog is shown only if all of them
     * pass.
     */
    public static void maybeShowRateDialog(
            AppCompatActivity context,
            SharedPreferences prefs,
            final String state,
            ViewGroup container,
            final ConnectivityManager cm,
            final TelephonyManager tm,
            final WifiManager wifi) {
        boolean need_show_to_user = false;
        // The disconnect state is always a candidate. Any state other than disconnect or connect
        // never is, so nothing is shown for it.
        if (state.equals("com.soldefen.toy.stage.disconnect")) {
            need_show_to_user = true;
        } else if (state.equals("com.soldefen.toy.stage.connect")) {
            int app_used_count = prefs.getInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.ALLTIME", 0);
            int app_today_used_count = prefs.getInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 0);

            //condition #1
            if (app_used_count >= 20) {
                // Either condition alone is enough to make the connect state a candidate.
                need_show_to_user = true;
            }

            //condition #2
            if (app_today_used_count >= 5) {
                need_show_to_user = true;
            }
        }

        // Each check below can only clear the flag, never set it, so their order does not change
        // the outcome.
        if (need_show_to_user) {

            // A stored high rating suppresses the dialog permanently; only showRateDialog sets
            // this flag.
            if (prefs.getBoolean("com.soldefen.toy.SHARED.PREF.USER.EVALUATE.HIGH.IN.MARKET", false)) {
                need_show_to_user = false;
            }
            long now = System.currentTimeMillis();
            long last_show_evaluate = prefs.getLong("com.soldefen.toy.SHARED.PREF.LAST.SHOW.EVALUATE.TIME", 0);
            // A stored 0 means the dialog has never been shown, so the time gate is skipped.
            if (last_show_evaluate != 0) {
                // 1000 * 60 * 60 * 5 is 18,000,000 ms, or five hours, and fits in an int. A dialog
                // shown 4 hours ago blocks this one; one shown 6 hours ago does not.
                if (now - last_show_evaluate <= 1000 * 60 * 60 * 5) {
                    need_show_to_user = false;
                }
            }

            int today_using_count = prefs.getInt("com.soldefen.toy.SHARED.PREF.APP.USING.COUNT.TODAY", 0);
            // This gate applies to both states, so a show always needs at least 5 uses today. As a
            // result, a lifetime count of 20 or more cannot trigger a show by itself.
            if (today_using_count < 5) {
                need_show_to_user = false;
            }

            int last_close_count = prefs.getInt("com.soldefen.toy.SHARED.PREF.PRESS.EVALUATE.CLOSE.BTN.COUNT", 0);
            // After three presses of the close button the dialog no longer shows.
            if (last_close_count >= 3) {
                need_show_to_user = false;
            }
        }

        if (need_show_to_user) {
            showRateDialog(context, container, prefs, cm, tm, wifi);
        }
    }
}
