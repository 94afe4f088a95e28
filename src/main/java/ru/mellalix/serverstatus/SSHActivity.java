/*
 * Interactive SSH console for one saved server. onCreate parses the server JSON passed in the
 * "server" extra and wires both the send button and the keyboard's Done or Enter key to echo and
 * queue a command. It then starts SSHConnector, which opens a session and a shell channel in the
 * background and fills the shared session, channel, input and output fields. On success it starts
 * ShellReader, which streams shell output line by line into the scrolling text view until the
 * remote side closes. Commands go out through the single-thread writer, in the order they were
 * typed.
 */
package ru.mellalix.serverstatus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.mellalix.serverstatus.b.MessageOverlay;

public class SSHActivity extends Activity {

    private ScrollView scrollView;
    private TextView responseView;
    private MessageOverlay overlay;

    /**
     * These four fields are set by SSHConnector on its background thread. Each stays null if the
     * connection attempt fails before reaching it.
     */
    private Session session = null;
    private Channel channel = null;
    private BufferedReader input = null;
    private DataOutputStream output = null;
    // Commands go to the socket off the main thread, one after another in the order typed.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Closes the channel, streams and session before finishing. Any failure here, including fields
     * still null because no connection was made, is only printed, and the activity finishes
     * anyway.
     */
    @Override
    public void onBackPressed(){
        try {
            channel.disconnect();
            output.flush();
            input.close();
            output.close();
            session.disconnect();
        } catch (Exception e){
            e.printStackTrace();
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Disconnect is repeated here for exits that skip the back button. Shutting the writer
        // lets already queued commands run but accepts no new ones.
        super.onDestroy();
        if (session != null) session.disconnect();
        writer.shutdown();
    }

    private void write(final String command) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The CR LF pair acts as pressing Enter in the remote shell, so each queued
                    // command runs as one line. The bytes are UTF-8, matching the reader's
                    // decoding.
                    output.write((command + "\r\n").getBytes("UTF-8"));
                    output.flush();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = getIntent();
            // The extra holds the server object serialized by the list view, and its ip, port,
            // user and pass are read below.
            JSONObject server = new JSONObject(intent.getStringExtra("server"));


            setContentView(R.layout.activity_ssh);

            overlay = new MessageOverlay(this, this);
            responseView = (TextView) findViewById(R.id.responce);
            scrollView = (ScrollView) findViewById(R.id.scroll);

            findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String command = ((EditText) findViewById(R.id.command)).getText().toString();
                        // Empty input is ignored. Otherwise the command is echoed with a >_
                        // prefix, the field is cleared and the text is queued for the shell.
                        if(!command.equals("")){
                            responseView.append(System.getProperty("line.separator") + ">_" + command + System.getProperty("line.separator"));
                            ((EditText) findViewById(R.id.command)).setText("");
                            write(command);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            ((EditText) findViewById(R.id.command)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    try {
                        // Accepts both the soft keyboard's Done action and a hardware Enter
                        // key-down. Returning true marks the event as handled, and other keys fall
                        // through to false.
                        if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
                            String command = ((EditText) findViewById(R.id.command)).getText().toString();
                            if(!command.equals("")){
                                responseView.append(System.getProperty("line.separator") + ">_" + command + System.getProperty("line.separator"));
                                ((EditText) findViewById(R.id.command)).setText("");
                                write(command);
                            }
                            return true;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            // The port stays a string here and is parsed in connect. A missing key throws
            // JSONException before the task starts, and the catch reports it through the overlay,
            // which exists by then.
            new SSHConnector(server.getString("ip"), server.getString("port"), server.getString("user"), server.getString("pass")).execute(new String[0]);

        } catch (Exception e){
            e.printStackTrace();
            overlay.showError(e.getMessage());
        }
    }

    /**
     * Connects off the main thread. The result string, either a welcome line or an error message,
     * is shown in the console in both cases.
     */
    private class SSHConnector extends AsyncTask<String, Object, String> {

        private String host;
        private String port;
        private String user;
        private String password;

        SSHConnector(String host, String port, String user, String password){
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            overlay.showPreloader();
            super.onPreExecute();
        }

        /**
         * Builds a JSch session that keeps host keys in known_hosts under the app's private files
         * directory, logs in with the password, then opens a shell channel. Its streams are
         * wrapped as UTF-8 lines for reading and raw bytes for writing. Any exception, such as a
         * non-numeric port rejected by parseInt or a refused host key, returns its message as the
         * text to display.
         */
        protected String connect(String... params){
            try {
                JSch jsch = new JSch();
                jsch.setKnownHosts(new File(getFilesDir(), "known_hosts").getPath());
                session = jsch.getSession(user, host, Integer.parseInt(port));
                session.setPassword(password);

                // A host's key is stored on the first connection; a key that differs from the
                // stored one is refused.
                Properties config = new Properties();
                config.put("StrictHostKeyChecking", "ask");
                session.setConfig(config);
                session.setUserInfo(new UserInfo() {
                    // Credentials come only from setPassword, so the password and passphrase
                    // prompts return nothing and decline.
                    @Override public String getPassphrase() { return null; }
                    @Override public String getPassword() { return null; }
                    @Override public boolean promptPassword(String message) { return false; }
                    @Override public boolean promptPassphrase(String message) { return false; }
                    @Override public boolean promptYesNo(String message) { return !message.startsWith("WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED"); }
                    @Override public void showMessage(String message) { }
                });
                session.connect();

                channel = session.openChannel("shell");
                channel.connect();
                input = new BufferedReader(new InputStreamReader(channel.getInputStream(), "UTF-8"));
                output = new DataOutputStream(channel.getOutputStream());
                // Both the session and the channel must still be up after opening. Otherwise a
                // plain failure line is returned instead of the server's version string.
                if(session.isConnected() && channel.isConnected()){
                    return "Welcome to " + session.getServerVersion();
                }  else {
                    return "Connection problems.";
                }

            } catch (Exception e){
                e.printStackTrace();
                return e.getMessage();
            }
        }

        /**
         * Runs on the main thread: it shows the result and removes the preloader. It starts
         * reading only when the channel came up, so a failed login leaves the console with no
         * reader.
         */
        protected void onConnected(String result) {
            super.onPostExecute(result);
            responseView.append(System.getProperty("line.separator") + result + System.getProperty("line.separator"));
            overlay.hidePreloader();
            // The reader runs as long as the console is open, so it keeps off the serial executor
            // that the server checks share.
            if (channel != null && channel.isConnected()) new ShellReader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        @Override
        protected String doInBackground(String... params) {
            return connect(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onConnected(result);
        }
    }

    /**
     * Reads the shell until the end of the stream, handing each line to the main thread through
     * publishProgress.
     */
    private class ShellReader extends AsyncTask<String, String, String> {

        protected String readOutput(String... params){
            try {
                String line;
                // readLine strips the line terminator, so the platform separator is added back
                // before display. A null line means the remote side closed the stream.
                while((line = input.readLine()) != null){
                    publishProgress(new String[]{line + System.getProperty("line.separator")});
                }
                return "ok";
            } catch (Exception e){
                e.printStackTrace();
                // A read error is shown as the last line of output. The task still ends normally,
                // so the closed banner follows it.
                publishProgress(new String[]{e.getMessage() + System.getProperty("line.separator")});
            }
            return "ok";
        }

        protected void onConnectionClosed(String result) {
            super.onPostExecute(result);
            responseView.append(System.getProperty("line.separator") + "=====CONNECTION CLOSED=====");
        }

        protected void appendOutput(String... progress){
            // Scrolling is posted so it runs after the appended text has been laid out. Scrolling
            // at once could stop short of the newest line.
            responseView.append(progress[0]);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // The command input row becomes visible only once output can be read, so commands are
            // not typed before the streams exist.
            findViewById(R.id.commands).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return readOutput(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onConnectionClosed(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            appendOutput(values);
        }
    }

}
