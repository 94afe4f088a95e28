/*
 * Drives SSHActivity against an Apache SSHD server started on a free local port for each test.
 * listWithServer stores one server with that server's credentials, opens the list and taps the
 * row's ssh button; console builds SSHActivity from the intent the list tried to start. The tests
 * cover running commands, closing the session either way, a changed host key and a server without
 * ip.
 */
package ru.mellalix.serverstatus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs the console against an SSH server on 127.0.0.1 whose shell is /bin/sh. */
public class SSHActivityTest extends AppTest {
    private SshServer sshd;

    @Before
    public void startSshd() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user watcher with password secret logs in, matching what listWithServer stores.
        sshd.setPasswordAuthenticator((user, password, session) -> "watcher".equals(user) && "secret".equals(password));
        // Each shell session runs a real /bin/sh, so the commands below are evaluated by the
        // shell.
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh"));
        sshd.start();
    }

    @After
    public void stopSshd() throws Exception {
        sshd.stop(true);
    }

    private Activity listWithServer(String ip) throws Exception {
        storeServers(server("1", "box", okUrl, false).put("ip", ip).put("user", "watcher")
                .put("pass", "secret").put("port", String.valueOf(sshd.getPort())));
        Activity list = openList();
        // The row is found by the server id used as its tag, and the button by its "ssh" tag.
        list.findViewById(R.id.serverlist).findViewWithTag("1").findViewWithTag("ssh").performClick();
        return list;
    }

    private ActivityController<SSHActivity> console() throws Exception {
        // Robolectric records the intent instead of starting the activity, so the console is built
        // here from it.
        Intent intent = shadowOf(listWithServer("127.0.0.1")).getNextStartedActivity();
        return Robolectric.buildActivity(SSHActivity.class, intent).setup();
    }

    @Test
    public void theConsoleRunsCommandsInTheServersShell() throws Exception {
        Activity list = listWithServer("127.0.0.1");
        Activity console = Robolectric.buildActivity(SSHActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView response = console.findViewById(R.id.responce);
        waitUntil(() -> console.findViewById(R.id.commands).getVisibility() == View.VISIBLE);
        assertTrue(response.getText().toString().contains("Welcome to SSH-2.0-"));
        // The open console leaves the server checks free to run.
        list.findViewById(R.id.serverlist).findViewWithTag("1").findViewWithTag("refresh").performClick();
        // A _status field is written when the check finishes, so this shows the check runs while
        // the session is open.
        waitUntil(() -> storedServers().getJSONObject(0).has("_status"));

        EditText command = console.findViewById(R.id.command);
        command.setText("echo $((6*7))");
        console.findViewById(R.id.send).performClick();
        // Output follows a ">_" echo of the command; the shell evaluates 6*7 to 42.
        waitUntil(() -> response.getText().toString().contains(">_echo $((6*7))\n42"));
        command.setText("echo $((7*7))");
        // The same send is reached through the keyboard's Done action and next through an Enter
        // key press.
        command.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> response.getText().toString().contains("\n49"));
        command.setText("echo $((8*8))");
        command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> response.getText().toString().contains("\n64"));
        // printf writes raw octal bytes that must reach the response as the one character in the
        // assertion, so multi-byte output is not split.
        command.setText("printf '\\320\\226\\n'");
        console.findViewById(R.id.send).performClick();
        waitUntil(() -> response.getText().toString().contains("\n\u0416\n"));

        console.onBackPressed();
        assertTrue(console.isFinishing());
        // Back finishes the activity, and the session then ends, leaving the closing marker last
        // in the response.
        waitUntil(() -> response.getText().toString().endsWith("=====CONNECTION CLOSED====="));
    }

    @Test
    public void closingTheConsoleAnyWayEndsTheSession() throws Exception {
        ActivityController<SSHActivity> console = console();
        waitUntil(() -> console.get().findViewById(R.id.commands).getVisibility() == View.VISIBLE);
        // Leaving through the lifecycle alone, without back, must still close the session on the
        // server side.
        console.pause().stop().destroy();
        waitUntil(() -> sshd.getActiveSessions().isEmpty());
    }

    @Test
    public void aHostWhoseKeyChangedIsRefused() throws Exception {
        // A second generator makes a key pair different from the running server's, which is
        // written as the known key for this host and port in the app's files dir.
        String staleKey = PublicKeyEntry.toString(new SimpleGeneratorHostKeyProvider().loadKeys(null).iterator().next().getPublic());
        Files.write(new File(context.getFilesDir(), "known_hosts").toPath(),
                ("[127.0.0.1]:" + sshd.getPort() + " " + staleKey + "\n").getBytes(StandardCharsets.UTF_8));
        SSHActivity console = console().get();
        TextView response = console.findViewById(R.id.responce);
        waitUntil(() -> response.getText().toString().contains("HostKey has been changed"));
        // A refused host key must leave the command area hidden.
        assertTrue(console.findViewById(R.id.commands).getVisibility() != View.VISIBLE);
    }

    @Test
    public void withoutAnIpTheConsoleIsNotAvailable() throws Exception {
        Activity list = listWithServer("");
        // An empty ip shows a tip instead of starting the console.
        assertTrue(overlayText(list).contains(context.getString(R.string.ssh_not_availble)));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
