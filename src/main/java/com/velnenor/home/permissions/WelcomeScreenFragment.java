package com.velnenor.home.permissions;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.home.R;

/**
 * A fragment that allows the user to read and agree to a legal consent regarding sending
 * and receiving search suggestions.
 *
 * @see WelcomeScreenListener
 */
public class WelcomeScreenFragment extends Fragment {

    /**
     * Kept so onResume can rebuild its text on every resume.
     */
    private TextView mPrivacyTextView;

    public static WelcomeScreenFragment newInstance() {
        return new WelcomeScreenFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.welcome_screen, container, false);
    }

    @Override
    public void onViewCreated(View result, Bundle savedInstanceState) {
        // Initialize privacy policy text
        mPrivacyTextView = result.findViewById(R.id.personal_data_explanation);
        // Link movement is required for the spans set in onResume to receive taps.
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Initialize buttons
        result.findViewById(R.id.i_agree_button).setOnClickListener(mClickListener);
        result.findViewById(R.id.no_thanks_button).setOnClickListener(mClickListener);
    }

    /**
     * Need to set up some custom link handling because we need to prevent the user from leaving
     * the activity when following some links.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt from the string resource on each resume, so spans are never replaced twice.
        CharSequence originalText = getText(R.string.home_search_welcome_screen_legal_info);
        SpannableStringBuilder textBubbleToCheck = new SpannableStringBuilder(originalText);

        int start = 0;
        int end = originalText.length();
        URLSpan[] urlSpans = textBubbleToCheck.getSpans(start, end, URLSpan.class);

        for (final URLSpan span : urlSpans) {
            if (span.getURL().startsWith("home://")) {
                // Replace the link with a span that is handled inside the app
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (span.getURL().equals("home://personaldata")) {
                            PersonalDataDialog dialog = PersonalDataDialog.newInstance();
                            dialog.show(getFragmentManager(), dialog.getClass().getName());
                        }
                    }
                };

                int spanStart = textBubbleToCheck.getSpanStart(span);
                int spanEnd = textBubbleToCheck.getSpanEnd(span);
                int spanFlags = textBubbleToCheck.getSpanFlags(span);

                // The URLSpan is removed so a tap does not also open the URL. The new span reuses
                // its range and flags.
                textBubbleToCheck.removeSpan(span);
                textBubbleToCheck.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);

                // Keep the link color on the replaced span
                int linkColor = mPrivacyTextView.getLinkTextColors().getDefaultColor();
                textBubbleToCheck.setSpan(new ForegroundColorSpan(linkColor),
                        spanStart, spanEnd, spanFlags);
            }
        }
        mPrivacyTextView.setText(textBubbleToCheck);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // If the host activity is not a WelcomeScreenListener, the buttons do nothing.
            WelcomeScreenListener welcomeScreenListener =
                    (getActivity() instanceof WelcomeScreenListener) ?
                            ((WelcomeScreenListener) getActivity()) : null;
            if (welcomeScreenListener != null) {
                // Any button other than i_agree_button counts as declining.
                welcomeScreenListener.onWelcomeScreenFinished(view.getId()
                        == R.id.i_agree_button);
            }
        }
    };

    /**
     * A listener that will receive a callback when the user interacts with the fragment.
     */
    public interface WelcomeScreenListener {

        /**
         * Will be called when the user has interacted with the screen, either
         * by pressing agree or no.
         *
         * @param hasAgreed true if the user has agreed to the legal terms.
         */
        void onWelcomeScreenFinished(boolean hasAgreed);

    }
}
