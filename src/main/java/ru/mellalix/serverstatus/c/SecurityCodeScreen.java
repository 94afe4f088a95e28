/*
 * Shows a keypad screen that guards the server list behind a code stored under the SECURITYCODE
 * preference. show inflates and themes the screen, then checks the network. While no network is
 * reported, it shows an error and checks again every five seconds, and the keypad is wired only
 * after the check passes. Key taps build enteredCode from the keys' tags. Either a match with the
 * stored code or a successful save in setup mode shows the preloader and opens ServerListScreen
 * 1.2 seconds later.
 */
package ru.mellalix.serverstatus.c;

import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import ru.mellalix.serverstatus.R;
import ru.mellalix.serverstatus.servers.ServerChecker;
import ru.mellalix.serverstatus.b.MessageOverlay;
import ru.mellalix.serverstatus.b.Preferences;
import ru.mellalix.serverstatus.b.ThemeHelper;

public class SecurityCodeScreen {
    private MessageOverlay overlay;
    private View screenView = null;
    /**
     * Concatenation of the tags of the currently activated keys, in the order they were tapped;
     * starts empty.
     */
    private String enteredCode = "";

    public SecurityCodeScreen(MessageOverlay overlay) {
        this.overlay = overlay;
    }

    public void show(){
        RelativeLayout layout = (RelativeLayout)overlay.getActivity().findViewById(R.id.views);
        // Inflating against the container with attachToRoot false gives the view the container's
        // layout params; the view is then added explicitly.
        screenView = overlay.getActivity().getLayoutInflater().inflate(R.layout.view_seciruty, layout, false);

        layout.addView(screenView);

        ThemeHelper.apply(overlay.getContext(), screenView);
        // Until this check passes, no listeners are bound, so the keypad does nothing while
        // offline.
        checkInternet();
    }

    private void checkInternet() {
        if (!ServerChecker.isNetworkAvailable(overlay.getContext())) {
            overlay.showErrorResource(R.string.no_internet);
            scheduleRetry();
        } else {
            bindSecurityForm();
        }
    }

    // Checks the connection again after five seconds
    private void scheduleRetry() {
        new CountDownTimer(5000,1000) {
            @Override public void onTick(long l) { }
            @Override
            public void onFinish() {
                checkInternet();
            }
        }.start();
    }

    private void bindSecurityForm() {
        screenView.findViewById(R.id.security).setVisibility(View.VISIBLE);
        // With no stored code the screen runs in setup mode: a tip asks for a code and the save
        // button is shown. The save listener is bound in both modes.
        if(Preferences.load(overlay.getContext(), "SECURITYCODE") == null){
            overlay.showTipResource(R.string.create_an_security_code);
            screenView.findViewById(R.id.saveCode).setVisibility(View.VISIBLE);
        }
        screenView.findViewById(R.id.saveCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code is rejected; any nonempty code overwrites SECURITYCODE.
                if(!enteredCode.equals("")){
                    Preferences.save(overlay.getContext(), "SECURITYCODE", enteredCode);
                    overlay.showPreloader();
                    // The Handler posts to the thread that creates it, here the UI thread.
                    // ServerListScreen.show hides the preloader once it finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new ServerListScreen(overlay).show();
                        }
                    }, 1200);
                } else {
                    overlay.showErrorResource(R.string.code_is_empty);
                }
            }
        });
        // All nine keys share one listener; each key's String tag is what it adds to the code.
        screenView.findViewById(R.id.sb_01).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_02).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_03).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_04).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_05).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_06).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_07).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_08).setOnClickListener(keyListener);
        screenView.findViewById(R.id.sb_09).setOnClickListener(keyListener);
    }

    // Toggles a key's tag in the entered code and opens the list once it matches the stored code
    private View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a String, or the cast throws ClassCastException.
            String key = (String)view.getTag();
            if(view.isActivated()){
                // Untapping removes that tag from the string: with keys tagged "1", "5" and "9"
                // tapped in that order the code is "159", and untapping "5" leaves "19".
                enteredCode = enteredCode.replace(key, "");
                view.setActivated(false);
                view.setBackgroundResource(R.drawable.icon_security_off);
            } else {
                enteredCode = enteredCode + key;
                view.setActivated(true);
                view.setBackgroundResource(R.drawable.icon_security_on);
            }
            // Compared after every toggle, so order matters: with "159" stored, tapping 9, 5 and 1
            // yields "951" and does not unlock. In setup mode the stored value is null, and equals
            // never matches it.
            if(enteredCode.equals(Preferences.load(overlay.getContext(), "SECURITYCODE"))) {
                overlay.showPreloader();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ServerListScreen(overlay).show();
                    }
                }, 1200);
            }
        }
    };
}
