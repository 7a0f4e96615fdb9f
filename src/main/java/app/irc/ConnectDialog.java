package app.irc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import app.lang.Lang;
import app.ui.BaseDialog;
import app.ui.UiUtils;
import app.util.Job;

/**
 * This class implements the window for establishing a connection.
 */

public final class ConnectDialog extends BaseDialog {

    // state parameters
    private IrcSession session;
    private boolean simple;
    private WindowManager settings;
    private int state = 1;  // 1 = finished, 2 = connecting, 3 = stop request

    public boolean connected = false;  // simple only
    public Server result = null;       // simple only

    // GUI components
    private JButton okButton, stopButton;
    private HostsPanel serverPanel;
    private JCheckBox tryAllBox;

    public ConnectDialog(Frame parent, IrcSession session) {
        this(parent, session, false, null);
    }

    public ConnectDialog(Frame parent, IrcSession session, boolean simple,
        Server oldServer) {

        super(parent, Lang.getDecodedString(simple ? "ui.connect.title" : "ui.connect.title2"), 2);
        this.session = session;
        this.simple = simple;
        this.result = oldServer;
        buildUi();
    }

    public ConnectDialog(Dialog parent, IrcSession session, boolean simple,
        Server oldServer) {

        super(parent, Lang.getDecodedString(simple ? "ui.connect.title" : "ui.connect.title2"), 2);
        this.session = session;
        this.simple = simple;
        this.result = oldServer;
        buildUi();
    }

    private void buildUi() {
        disableAutoDispose();
        settings = session.server;

        // closing the window behaves like pressing "Close"
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                getCeObject();
            }
        });

        // the main content of the window
        Container top = getContentPane();
        serverPanel = new HostsPanel(settings, settings.getServers(), false,
            result, 10);
        if(simple)
            top.add("Center", serverPanel);
        else {
            tryAllBox = new JCheckBox(Lang.getStringOrEmpty("ui.connect.tryAll"));
            tryAllBox.setMnemonic(Lang.getChar("ui.connect.tryAllChar"));
            tryAllBox.setSelected(settings.tryAllServers);
            JPanel mainPane = new JPanel(new BorderLayout());
            mainPane.add("Center", serverPanel);
            mainPane.add("South", tryAllBox);
            top.add("Center", mainPane);
        }

        // the bottom panel
        JPanel bottom = new JPanel();
        if(simple) {
            okButton = new JButton(Lang.getStringOrEmpty("ui.button.ok"));
            okButton.setMnemonic(Lang.getChar("ui.button.okChar"));
        } else {
            okButton = new JButton(Lang.getStringOrEmpty("ui.connect.connect"));
            okButton.setMnemonic(Lang.getChar("ui.connect.connectChar"));
        }
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                connect();
            }
        });
        bottom.add(okButton);
        if(!simple) {
            stopButton = new JButton(Lang.getStringOrEmpty("ui.connect.stop"));
            stopButton.setMnemonic(Lang.getChar("ui.connect.stopChar"));
            stopButton.setEnabled(false);
            stopButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    stop();
                }
            });
            bottom.add(stopButton);
        }
        JButton button;
        if(simple) {
            button = new JButton(Lang.getStringOrEmpty("ui.button.cancel"));
            button.setMnemonic(Lang.getChar("ui.button.cancelChar"));
        } else {
            button = new JButton(Lang.getStringOrEmpty("ui.connect.close"));
            button.setMnemonic(Lang.getChar("ui.connect.closeChar"));
        }
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                close();
            }
        });
        bottom.add(button);
        top.add("South", bottom);

        setDefaultButton(okButton);
        pack();
        centerOnParent();
        setVisible(true);
    }

    // updates the GUI after the session has been changed
    public final void reset(IrcSession session) {
        this.session = session;
        Server selectedServer = serverPanel.getSelection();
        serverPanel.setHostList(settings.getServers());
        if(selectedServer != null)
            serverPanel.selectHost(selectedServer);
        pack();
        centerOnParent();
        setVisible(true);
    }

    // the method executed if the user presses "Connect"
    private void connect() {
        IrcServer server = serverPanel.getSelectedServer();
        int port = serverPanel.getSelectedPort();
        if(server == null) {
            JOptionPane.showMessageDialog(this, Lang.getStringOrEmpty("ui.connect.errNoServer"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(port == -1) {
            JOptionPane.showMessageDialog(this, Lang.getStringOrEmpty("ui.connect.errNoPort"),
                getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // the action for simple connection
        if(simple) {
            result = new Server(server, port);
            connected = true;
            getCeObject();
            return;
        }

        // the parameters for a more complex connection
        NetworkConfig network = serverPanel.getSelectedNetwork();
        int selectedIndex = serverPanel.getSelectedServerIndex();
        boolean tryAll = tryAllBox.isSelected();

        setConnecting();
        Thread connect = new ConnectThread(network, server, port, selectedIndex, tryAll);
        connect.start();
    }

    private void stop() {
        beginStop();
    }

    // executes the request to stop/cancel the current connection attempt
    private synchronized void beginStop() {
        if(state != 2)
            return;
        state = 3;
        Thread stop = new Thread() {  // execute in a separate thread to prevent GUI lock
            public void run() {
                session.disconnectIfConnecting();
            }
        };
        stop.start();
    }

    // the method that sets the GUI in "connecting" status
    private void setConnecting() {
        okButton.setEnabled(false);
        stopButton.setEnabled(true);
        state = 2;
    }

    // the methods that sets the GUI in "ready" status
    private void setIdle() {
        UiUtils.postToEdt(new Runnable() {
            public void run() {
                okButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        });
        state = 1;
    }

    // the method called when the user presses "Close"
    private void close() {
        getCeObject();
    }

    // this method is executed when the user closes the window
    public boolean getCeObject() {
        if(!simple)
            settings.tryAllServers = tryAllBox.isSelected();
        setVisible(false);
        dispose();
        return true;
    }

    // a worker thread for opening connections
    private final class ConnectThread extends Thread {
        // parameters
        private NetworkConfig target;
        private IrcServer probeServer;
        private int probePort;
        private int attempt;
        private boolean tryAll;

        public ConnectThread(NetworkConfig target, IrcServer probeServer,
            int probePort, int attempt, boolean tryAll) {

            this.target = target;
            this.probeServer = probeServer;
            this.probePort = probePort;
            this.attempt = attempt;
            this.tryAll = tryAll;
        }

        public final void run() {
            // attempts to connect to the specified server
            if(session.attemptConnection(probeServer, probePort)) {
                setIdle();
                return;
            }

            // try the other servers if the specified server is unreachable
            if(tryAll) {
                int column = attempt;
                while(state == 2 && serverPanel.getSelectedNetwork() == target) {
                    ServerProbe job = new ServerProbe(attempt, column);
                    UiUtils.runOnEdt(job);
                    if(!job.found)
                        break;
                    probeServer = job.server;
                    probePort = job.port;

                    if(session.attemptConnection(probeServer, probePort))
                        break;
                    column++;
                }
            }

            setIdle();  // set the GUI in "ready" state
        }
    }

    // a Job that selects the next server in the panel and reads it back
    private final class ServerProbe implements Job {
        // parameters
        private int row, column;

        // result of the search for the next server
        public boolean found = false;
        public IrcServer server;
        public int port;

        public ServerProbe(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public final void run() {
            if(!serverPanel.nextServer(row, column))
                return;

            // retrieve information about the next server from the GUI
            server = serverPanel.getSelectedServer();
            port = serverPanel.getSelectedPort();
            found = server != null && port != -1;
        }
    }

}
