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

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Runs the console against an SSH server on 127.0.0.1 whose shell is /bin/sh. */
public class SSHActivityTest extends AppTest {
    private SshServer sshd;

    @Before
    public void startSshd() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "watcher".equals(user) && "secret".equals(password));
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
        list.findViewById(R.id.serverlist).findViewWithTag("1").findViewWithTag("ssh").performClick();
        return list;
    }

    @Test
    public void theConsoleRunsCommandsInTheServersShell() throws Exception {
        Intent intent = shadowOf(listWithServer("127.0.0.1")).getNextStartedActivity();
        Activity console = Robolectric.buildActivity(SSHActivity.class, intent).setup().get();
        TextView response = console.findViewById(R.id.responce);
        waitUntil(() -> console.findViewById(R.id.commands).getVisibility() == View.VISIBLE);
        assertTrue(response.getText().toString().contains("Welcome to SSH-2.0-"));

        EditText command = console.findViewById(R.id.command);
        command.setText("echo $((6*7))");
        console.findViewById(R.id.send).performClick();
        waitUntil(() -> response.getText().toString().contains(">_echo $((6*7))\n42"));
        command.setText("echo $((7*7))");
        command.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> response.getText().toString().contains("\n49"));
        command.setText("echo $((8*8))");
        command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> response.getText().toString().contains("\n64"));

        console.onBackPressed();
        assertTrue(console.isFinishing());
        waitUntil(() -> response.getText().toString().endsWith("=====CONNECTION CLOSED====="));
    }

    @Test
    public void withoutAnIpTheConsoleIsNotAvailable() throws Exception {
        Activity list = listWithServer("");
        assertTrue(overlayText(list).contains(context.getString(R.string.ssh_not_availble)));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
