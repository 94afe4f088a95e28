/*
 * Shows three kinds of overlay in the activity's `system` RelativeLayout: a self-dismissing error
 * banner, a tip with an OK button and a full-size blocking preloader. The container is made
 * visible when an overlay is added and set to GONE when one is removed. The error and preloader
 * views are kept in fields, so while one is attached a second request of the same kind does
 * nothing. Showing an error or a tip first removes any preloader. The class also carries the
 * server and settings form views that ServerListScreen registers, so other classes can reach them
 * through the getters.
 */
package ru.mellalix.serverstatus.b;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.mellalix.serverstatus.R;

public class MessageOverlay {
    /**
     * Used only to resolve string resources; the activity supplies the layout inflater and the
     * `system` container.
     */
    private Context context;
    private Activity activity;

    /**
     * Non-null exactly while a preloader is attached, which makes showPreloader and hidePreloader
     * idempotent.
     */
    private View preloaderView = null;
    /**
     * Only stored and returned by the getters below; nothing in this class reads the two form
     * fields.
     */
    private View serverForm = null;
    private View settingsForm = null;
    /**
     * Non-null while an error banner is attached; both dismissal paths check it and null it.
     */
    private View errorView = null;

    public MessageOverlay(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * When a banner is already up, the call is ignored, so the first error's text stays and the
     * new text is lost.
     */
    private void addError(String errorText){
        if (errorView == null) {
            hidePreloader();

            errorView = activity.getLayoutInflater().inflate( R.layout.tpl_error, null, false );
            ((TextView)errorView.findViewById( R.id.errorText)).setText(errorText);
            // A tap dismisses the banner early; the null check lets the timer below find it
            // already removed and skip.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (errorView != null) {
                        RelativeLayout systemLayout = (RelativeLayout)activity.findViewById(R.id.system);
                        systemLayout.removeView(errorView);
                        systemLayout.setVisibility(View.GONE);
                        errorView = null;
                    }
                }
            });

            RelativeLayout systemLayout = (RelativeLayout)activity.findViewById(R.id.system);
            systemLayout.addView(errorView);
            systemLayout.setVisibility(View.VISIBLE);

            // The error hides itself after five seconds unless tapped earlier
            CountDownTimer tmr = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long l) { }
                @Override
                public void onFinish() {
                    if (errorView != null) {
                        RelativeLayout systemLayout = (RelativeLayout)activity.findViewById(R.id.system);
                        systemLayout.removeView(errorView);
                        systemLayout.setVisibility(View.GONE);
                        errorView = null;
                    }
                }
            };
            tmr.start();
        }
    }

    /**
     * Tips are not tracked in a field, so each call adds one more tip view, and each OK button
     * removes only its own view.
     */
    private void addTip(String tipText) {
        hidePreloader();

        final View tipView = activity.getLayoutInflater().inflate( R.layout.tpl_tip, null, false );
        ((TextView)tipView.findViewById( R.id.text)).setText(tipText);
        // The empty listener makes the tip clickable, so taps on it are consumed instead of
        // reaching views underneath.
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });
        tipView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout systemLayout = (RelativeLayout)activity.findViewById(R.id.system);
                systemLayout.removeView(tipView);
                systemLayout.setVisibility(View.GONE);
            }
        });

        RelativeLayout systemLayout = (RelativeLayout)activity.findViewById(R.id.system);
        systemLayout.addView(tipView);
        systemLayout.setVisibility(View.VISIBLE);
    }

    public void setServerForm(View view){ this.serverForm = view; }
    public void setSettingsForm(View view) { this.settingsForm = view; }

    public Context getContext() {
        return context;
    }
    public Activity getActivity(){ return activity; }
    public View getServerForm(){
        return this.serverForm;
    }
    public View getSettingsForm(){ return this.settingsForm; }

    public void showError(String errorText){
        addError(errorText);
    }
    /**
     * addTip hides the preloader as well; the second call finds preloaderView null and does
     * nothing.
     */
    public void showTip(String tipText) {
        hidePreloader();
        addTip(tipText);
    }

    /**
     * The id is resolved through the stored Context; an id with no string resource makes getString
     * throw Resources.NotFoundException.
     */
    public void showErrorResource(int resId) { addError(context.getResources().getString(resId)); }
    public void showTipResource(int resId) {
        hidePreloader();
        addTip(context.getResources().getString(resId));
    }

    public void showPreloader() {
        if (preloaderView == null) {
            preloaderView = activity.getLayoutInflater().inflate( R.layout.tpl_preloader, null, false );
            ImageView imageView = (ImageView) preloaderView.findViewById( R.id.preLoderImg );
            // Consuming clicks lets the preloader block interaction with everything beneath it
            // while it is shown.
            preloaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { }
            });

            RelativeLayout systemLayout = (RelativeLayout)activity.findViewById( R.id.system);
            systemLayout.addView(preloaderView);
            systemLayout.setVisibility(View.VISIBLE);
            // Set after addView so the preloader fills the whole container rather than taking the
            // default size addView gives it.
            preloaderView.setLayoutParams( new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            ) );
            // The image is drawn on a hardware layer and its drawable is then started; that
            // drawable must implement Animatable, or the cast throws ClassCastException.
            imageView.setLayerType( View.LAYER_TYPE_HARDWARE, null );

            ((Animatable) imageView.getDrawable()).start();
        }
    }
    /**
     * Safe to call at any time; does nothing when no preloader is attached.
     */
    public void hidePreloader() {
        if (preloaderView != null) {
            RelativeLayout systemLayout = (RelativeLayout)activity.findViewById( R.id.system);
            systemLayout.removeView(preloaderView);
            systemLayout.setVisibility(View.GONE);
            preloaderView = null;
        }
    }
}
