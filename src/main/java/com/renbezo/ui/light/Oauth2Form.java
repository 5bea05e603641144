/*
 * Runs a browser login. The constructor opens the server's Oauth2 page for this installation's
 * UUID and starts a one-shot one-second timer, whose event asks the server for the result. A reply
 * with neither success nor error restarts the timer, so polling continues one request at a time.
 * On success, the returned name and key are used for a server login; once that login succeeds,
 * they are stored on the home network and the window is hidden. Server callbacks re-post
 * themselves to the event dispatch thread and are ignored once the panel is no longer showing.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Oauth2Form - opens the browser for login and polls the server until the login is approved
 */
public class Oauth2Form extends GridPanel implements ActionListener, IServer.ILoginListener, IServer.IOauth2Listener {
    private static final long serialVersionUID = 1L;
    private final JFrame mainFrame;
    private JButton cancel;
    private JLabel title;
    private JTextArea status;
    private JProgressBar progressBar;
    private Timer timer;
    private String loginName;
    /**
     * loginName and loginKey hold the credentials from the Oauth2 reply until handleLogin gets an
     * OK and stores them.
     */
    private String loginKey;

    public Oauth2Form(JFrame mainFrame) {
        this.mainFrame = mainFrame;

        title = new JLabel("Opening browser for Google login");
        addWithConstraint(title, 0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        progressBar = new JProgressBar(0, 100);
        progressBar.setIndeterminate(true);
        addWithConstraint(progressBar, 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        cancel = makeButton(null, "Cancel", null, this);
        addWithConstraint(cancel, 1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE);

        status = new JTextArea();
        status.setLineWrap(true);
        status.setFont(status.getFont().deriveFont(10.0f));
        // Called only after the progress bar exists, because setStatus may change the bar.
        setStatus("", "");
        addWithConstraint(status, 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL);

        String uri = String.format("https://%s/Oauth2?uuid=%s&provider=google",
                Application.PropertyKey.SERVER_IP.get(), Application.PropertyKey.UUID.get());

        try {
            // A browser failure is reported in a dialog, but polling still starts below.
            Desktop.getDesktop().browse(new URI(uri));
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(mainFrame, "Can't open browser: \n" + t.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
        setStatus("Waiting for approval...", "");

        // check after 1 second whether the user approved
        timer = new Timer(1000, this);
        // One-shot: the next poll is scheduled only by handleOauth2Response, so at most one
        // request is in flight.
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        try {
            if (source == cancel) {
                // Stopping the timer ends polling; a reply already on its way is dropped by the
                // isShowing checks.
                timer.stop();
                this.getTopLevelAncestor().setVisible(false);
            } else if (source == timer) {
                Network.getServer().getOauth2Response(Application.PropertyKey.UUID.get(), this);
            }
        } catch (Exception exc) {
            // An exception from the server call is shown as the second status line.
            setStatus("Unecpected error", exc.getMessage());
        }
    }

    private void setStatus(String line1, String line2) {
        status.setText(line1 + "\n" + line2);
        // A non-empty second line marks a final state: the bar is filled and stops animating. An
        // error text from the server does this, while the empty second line used while waiting
        // keeps it animating.
        if (!Utils.isEmpty(line2)) {
            progressBar.setValue(progressBar.getMaximum());
            progressBar.setIndeterminate(false);
        }
    }

    @Override
    public void handleLogin(final IServer.ResponseStatus status) {
        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    handleLogin(status);
                }
            });
            return;
        }

        // A reply that comes after Cancel or a close, which hide the window, is dropped.
        if (!isShowing()) return;

        if (status == IServer.ResponseStatus.OK) {
            // Only a confirmed login stores the credentials on the home network and closes the
            // window.
            Network.getHome().setLogin(loginName, loginKey);
            getTopLevelAncestor().setVisible(false);
        } else {
            setStatus("Unexpected error. Retry later", "or email support@mail.example");
        }
    }

    @Override
    public void handleOauth2Response(final IServer.ResponseStatus status, final String name, final String key, final String error) {
        // on success the server returns login name and key, then we login with them

        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    handleOauth2Response(status, name, key, error);
                }
            });
            return;
        }

        // A reply to a poll that was on its way when the window was cancelled or closed is dropped,
        // so polling ends there and no login is made.
        if (!isShowing()) return;

        if (status == IServer.ResponseStatus.OK) {
            loginName = name;
            loginKey = key;
            Network.getServer().login(name, key, this);
        } else if (error != null) {
            setStatus("Authentication error:", error);
        } else {
            // will retry after timer restart
            timer.restart();
        }
    }
}
