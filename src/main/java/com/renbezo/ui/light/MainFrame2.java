/*
 * Builds the main window: a tab pane with send, receive and status panels, a status line under it
 * and, where the platform allows, a tray icon with its own menu. A one-second Swing timer drives
 * the periodic work. It advances the copy monitor and swaps the status and tray icons while any
 * upload or download runs. It also refreshes the title and the server status line, and once a day
 * asks the server for a newer version. Observers on the home and friends networks deliver events
 * that bring the window forward, start a receive by code or open a chat. Methods that change
 * widgets and can be called from other threads first re-post themselves to the event dispatch
 * thread.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.Copies;
import com.renbezo.entities.IFolder;
import com.renbezo.entities.INetwork;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * MainFrame2 is the main window of the light UI with send, receive and status tabs and a system tray icon.
 */
public class MainFrame2 implements IMain, ActionListener, WindowListener, Observer {
    
    /**
     * 86,400,000 ms. checkVersion compares it with the time of the last check, so the server is
     * asked at most once per period.
     */
    private static final int versionCheckPeriod = 1000 * 60 * 60 * 24; // 24 hours
    
    private static String version;
    static {
        // Read from the jar manifest's implementation version. It is null when the classes run
        // without such a manifest, so it becomes empty to keep "null" out of the window title.
        version = MainFrame2.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "";
        }
    }
    
    private JFrame frame;
    private JPanel panel;
    private JTabbedPane tabs;
    private Timer timer;
    /**
     * Start of the ten-second grace period in setConnectionStatus, during which only an OK server
     * status is shown.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Right-click menu of the tab pane; its items are replaced each time it opens.
     */
    private JPopupMenu appMenu = new JPopupMenu();
    
    // system tray support
    private MenuItem appShowMenuItem;
    private MenuItem appPropertiesMenuItem;
    private MenuItem appLoginMenuItem;
    private MenuItem appAboutMenuItem;
    private MenuItem appExitMenuItem;

    /**
     * Stays null when the system tray is unsupported, which is why setStatusIcon and
     * displayTrayIconMessage test it before use.
     */
    private TrayIcon trayIcon;
    /**
     * Set only after the icon was added to the tray. windowClosing hides the frame only when this
     * is true, so the window cannot vanish with no tray icon to bring it back.
     */
    private boolean trayOk = false;
    
    private JLabel message;
    /**
     * Last server status shown in the message line. It is null after setMessageStatus, so the next
     * status always counts as new and replaces the custom text.
     */
    private IServer.ResponseStatus messageStatus;
    /**
     * Time of the last setMessageStatus call; setConnectionStatus leaves the line alone for 2
     * seconds after it.
     */
    private long messageStatusUpdateTime = 0;
    
    private SendCtrl send;
    private RecvCtrl recv;
    private CopiesCtrl copies;
    
    /**
     * The start value is now minus the period plus 10,000 ms, so lastVersionCheck +
     * versionCheckPeriod lands 10 s after construction and the timer's call to checkVersion passes
     * from then on.
     */
    private long lastVersionCheck = System.currentTimeMillis() - versionCheckPeriod + 10000; // first check about 10 seconds after startup
    

    /**
     * Create Panels and create system tray icon if possible.
     */
    public MainFrame2() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        frame = new JFrame("RenbeZo " + version);
        frame.setMinimumSize(new Dimension(200, 150));
        // Closing is handled in windowClosing, which iconifies or hides the frame instead of
        // disposing it; the application is left through the tray Exit item.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(this);
        frame.setIconImage(Icons.IconType.TRAY_DEFAULT.getImage());

        // The controllers must exist before the tabs, since addTab takes their components and
        // setStatusIcon later finds the status tab by the copies component.
        send = new SendCtrl(this);
        recv = new RecvCtrl(this);
        copies = new CopiesCtrl(this);

        message = new JLabel("Connecting...");
        message.setEnabled(false);
        message.setHorizontalAlignment(SwingConstants.CENTER);
        message.setBackground(Color.WHITE);
        message.setOpaque(true);
        
        tabs = new JTabbedPane();
        addTab("Send", Icons.IconType.SEND.getIcon(), send.getComponent(), "Send Files");
        addTab("Receive", Icons.IconType.RECV.getIcon(), recv.getComponent(), "Receive Files");
        addTab("Status", Icons.IconType.STATUS_DEFAULT.getIcon(), copies.getComponent(), "File transfers status");
        //select the tab under the cursor while dragging over it
        tabs.setTransferHandler(new TransferHandler(){

            private static final long serialVersionUID = 1L;
            
            @Override
            public boolean canImport(TransferHandler.TransferSupport support) {
                // Called repeatedly while a drag moves over the tab pane. The tab whose header
                // bounds contain the drop point is selected, and false is returned so the header
                // strip never takes the drop itself; the drop then happens on the newly shown
                // panel.
                Point pt = support.getDropLocation().getDropPoint();
                int currentTab;
                for(int i = 0 ; i < tabs.getTabCount() ; ++i) {
                  if (tabs.getBoundsAt(i).contains(pt)) {
                    currentTab = tabs.getSelectedIndex();
                    if (currentTab != i) {
                        tabs.setSelectedIndex(i);
                    }
                    break;
                  }
                }
                return false;
            }

        });

        
        // the application menu: right click on the tabs; rebuilt each time so each action shows its current state
        appMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                appMenu.removeAll();
                appMenu.add(new Actions.EditFriends(MainFrame2.this));
                appMenu.add(new Actions.AddFriend(MainFrame2.this));
                // Network.getNetworks() is read at each opening, so the refresh action works on
                // the current list of networks.
                appMenu.add(new Actions.RefreshNetworks(MainFrame2.this, Network.getNetworks()));
                appMenu.add(new Actions.Publish(MainFrame2.this));
                appMenu.add(new Actions.SendLink(frame));
                appMenu.add(new Actions.CheckPort(frame));
                appMenu.add(new Actions.ToggleVerification());
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        tabs.setComponentPopupMenu(appMenu);

        panel = new JPanel(new BorderLayout());
        panel.add(tabs, BorderLayout.CENTER);
        panel.add(message, BorderLayout.SOUTH);

        frame.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        // The frame is shown before the tray icon is created, so it appears even when tray
        // creation fails.
        frame.setVisible(true);

        createSystemTrayIcon();
        
        //periodic timer, fires every second
        timer = new Timer(1000, this);
        // A Swing timer fires on the event dispatch thread and reports itself as the event source,
        // which actionPerformed uses to select the periodic branch.
        timer.start();

        // Show icon in title and tray icon
        frame.setIconImage(Icons.IconType.TRAY_DEFAULT.getImage());

        // On first launch the welcome action runs at once, with a null event.
        if(Application.isFirstLaunch()) {
            new Actions.Welcome(this).actionPerformed(null);
        }
        
        // will update MainFrame statuses
        Network.getHome().getObservable().addObserver(this);
        // Observers are added only after every component exists, because update touches the frame,
        // the tabs and the receive controller.
        Network.getFriends().getObservable().addObserver(this);
    }
    

    /**
     * Handle button clicks on buttons, system tray and timer
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches by comparing the source with the objects that registered this listener: the
        // tray menu items, the tray icon and the timer. Without a tray those fields are null, so
        // only timer events arrive.
        Object source = e.getSource();
        if (source == appShowMenuItem) {
            frame.setState(Frame.NORMAL);
            frame.setVisible(true);
        } else if (source == trayIcon) {
            frame.setState(Frame.NORMAL);
            frame.setVisible(true);
            ChatPanel.setVisible();
        } else if(source == appExitMenuItem) {
            new Actions.Exit(frame).actionPerformed(null);
        } else if (source == appPropertiesMenuItem) {
            new Actions.AppProperties(frame).actionPerformed(null);
        } else if (source == appLoginMenuItem) {
            new Actions.Login(frame).actionPerformed(null);
        } else if (source == appAboutMenuItem) {
            new Actions.About(frame).actionPerformed(null);
        } else if (source == timer) {
            //monitor files download/upload status and update status & tray icons
            Copies.getInstance().onTimer();
            // Upload and download counts are reduced to two flags. Any nonzero count switches both
            // the status tab icon and the tray image to their busy form.
            setStatusIcon(Network.getThisComputer().getNumUploads() > 0, Network.getThisComputer().getNumDownloads() > 0);
            
            setConnectionStatus();
            // Called every second, but it returns at once until a full period has passed since the
            // last check.
            checkVersion();
        }
    }
    
    
    public void setStatusIcon(final boolean upload, final boolean download) {
        // Off the event dispatch thread, the call is re-posted with the same arguments and this
        // invocation returns, so widgets are changed only on that thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setStatusIcon(upload, download);
                }
            });
            return;
        }
        
        Icon icon = (upload || download) ? 
                Icons.IconType.STATUS_UPLOAD.getIcon() : 
                    Icons.IconType.STATUS_DEFAULT.getIcon();
        // The status tab is located by its component rather than a fixed index. Its tab component
        // is the JLabel set by addTab, which carries the icon.
        int statusTab = tabs.indexOfComponent(copies.getComponent()); 
        JLabel statusLabel = (JLabel) tabs.getTabComponentAt(statusTab);
        // Icons are replaced only when the reference differs, so an unchanged state causes no
        // update on each timer tick.
        if (statusLabel.getIcon() != icon) statusLabel.setIcon(icon);
        
        if(trayIcon == null) return;
        
        Image image = (upload || download) ? 
                Icons.IconType.TRAY_PROGRESS.getIcon().getImage() : 
                    Icons.IconType.TRAY_DEFAULT.getIcon().getImage();
        if(trayIcon.getImage()!=image) trayIcon.setImage(image);
    }
    
    
    @Override
    public void setMessageStatus(final String text) {
        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setMessageStatus(text);
                }
            });
            return;
        }
        
        message.setText(text);
        // Clearing the remembered server status makes any status look new to setConnectionStatus,
        // so it replaces this text once the 2-second hold has passed.
        messageStatus = null;
        messageStatusUpdateTime = System.currentTimeMillis();
    }
    
    
    private void setConnectionStatus() {
        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setConnectionStatus();
                }
            });
            return;
        }
        
        // The frame's component name caches the last user:computer string, so the title is rebuilt
        // only when it changes; user u on computer pc gives the suffix "u:pc".
        String name = Network.getThisComputer().getUserName() + ":" + Network.getThisComputer().getName();
        if(!name.equals(frame.getName())) {
            frame.setName(name);
            frame.setTitle("Renbezo " + version + " " + name);
        }

        // do not change text if not approved for minimal time
        if(System.currentTimeMillis() - messageStatusUpdateTime < 2000) return;
        
        // no changes since last time
        IServer.ResponseStatus status = Network.getServer().getEchoStatus();
        if(status == messageStatus) return;
        // wait few seconds before displaying bad statuses
        if (System.currentTimeMillis() - startTime < 10000 && status != IServer.ResponseStatus.OK) return;
        
        // Remembered before the switch, so a status without a case below leaves the line as it is
        // and is not looked at again until the status changes.
        messageStatus = status;
        
        // Error statuses turn the line red with a short text, and OK clears the text and restores
        // white. NOT_FOUND and ERROR share the no-server text; CONFLICT and BAD_REQUEST share the
        // unexpected-error text.
        switch ( status) {
        case OK:
            message.setText("");
            message.setBackground(Color.WHITE);
            break;
        case NOT_AUTHORIZED:
            message.setText("Login failed.");
            message.setBackground(Color.RED);
            break;
        case CONFLICT:
        case BAD_REQUEST:
            message.setText("Unexpected error.");
            message.setBackground(Color.RED);
            break;
        case NOT_FOUND:
        case ERROR:
            message.setText("No server found. Check network.");
            message.setBackground(Color.RED);
            break;
        default:
            break;
        }
    }
    

    private void checkVersion() {
        // will display new version only once in versionCheckPeriod
        if(lastVersionCheck + versionCheckPeriod > System.currentTimeMillis()) return;
        // Stamped before the request is sent, so a failed or unanswered request is not retried
        // until the next period.
        lastVersionCheck = System.currentTimeMillis();
        
        // Own version read at check time. The reply is compared against it with
        // Utils.compareVersions, and only an OK status with a negative result shows the tray
        // balloon.
        final String currentVersion = this.getClass().getPackage().getImplementationVersion();
        // Asks by this package's name; the listener can be called on another thread and re-posts
        // itself to the event dispatch thread.
        Network.getServer().getVersion(getClass().getPackage().getName(), new IServer.IVersionListener() {
            @Override
            public void handleVersionResponse(final IServer.ResponseStatus status, final String version) {
                if(!EventQueue.isDispatchThread()) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            handleVersionResponse(status, version);
                        }
                    });
                    return;
                }
                if(status == IServer.ResponseStatus.OK && Utils.compareVersions(currentVersion, version) < 0) {
                    displayTrayIconMessage("Renbezo new version", "New version available: " + version, TrayIcon.MessageType.INFO);
                }
            }
        });
    }

    
    /**
     * Display message via system tray icon, if can or do nothing
     * @param mainText
     * @param subText
     * @param messageType  - use MessageType.NONE for no icon
     */
    @Override
    public void displayTrayIconMessage(String mainText, String subText, TrayIcon.MessageType messageType) {
          // Without a tray icon the message is dropped with no other notice.
          if (trayIcon != null) trayIcon.displayMessage(mainText, subText, messageType);
    }
    
    
    /**
     * Creates the system tray icon if System.Tray is supported
     */
    public void createSystemTrayIcon() {
        // Any Throwable, such as an AWTException from SystemTray.add, leaves trayOk false; the
        // window then only iconifies on close.
        try {
            if (SystemTray.isSupported()) {
                PopupMenu popup = new PopupMenu();

                // The tray menu uses AWT MenuItems whose listener is this object, so their clicks
                // arrive in actionPerformed.
                appShowMenuItem = new MenuItem("Open");
                appShowMenuItem.addActionListener(this);
                popup.add(appShowMenuItem);

                appLoginMenuItem = new MenuItem("Login...");
                appLoginMenuItem.addActionListener(this);
                popup.add(appLoginMenuItem);

                appPropertiesMenuItem = new MenuItem("Properties...");
                appPropertiesMenuItem.addActionListener(this);
                popup.add(appPropertiesMenuItem);
                
                popup.addSeparator();
                appAboutMenuItem = new MenuItem("About RenbeZo");
                appAboutMenuItem.addActionListener(this);
                popup.add(appAboutMenuItem);

                appExitMenuItem = new MenuItem("Exit");
                appExitMenuItem.addActionListener(this);
                popup.add(appExitMenuItem);

                trayIcon = new TrayIcon(Icons.IconType.TRAY_DEFAULT.getIcon().getImage(), "RenbeZo",popup);

                // Activating the icon itself, typically by double click, sends an action event
                // whose source is trayIcon.
                trayIcon.addActionListener(this);

                SystemTray.getSystemTray().add(trayIcon);

                trayOk = true;
            }
        } catch(Throwable e) {
            // no tray icon; the application runs without it
        }
    }    
    

    /**
     * On close by [x] minimize to tray icon, but only if tray icon is created
     * clean up is via "Exit" menu item
     */
    @Override
    public void windowClosing(WindowEvent event) {
        // The frame is iconified first. Without a tray it stays iconified and is not hidden, since
        // hiding would leave no way to bring it back.
        frame.setState(Frame.ICONIFIED);
        if (trayOk) frame.setVisible(false);
    }    

    
    @Override
    public void windowActivated(WindowEvent event) {
        frame.setVisible(true);
        frame.revalidate();
        frame.repaint();
    }
    

    @Override
    public void windowClosed(WindowEvent event) {
    }
    

    @Override
    public void windowDeactivated(WindowEvent event) {
    }
    

    @Override
    public void windowDeiconified(WindowEvent event) {
        // Restoring from iconified also undoes the hiding done by windowClosing when a tray
        // exists.
        frame.setVisible(true);
    }
    

    @Override
    public void windowIconified(WindowEvent event) {
    }
    

    @Override
    public void windowOpened(WindowEvent event) {
    }

    /**
     * Methods from IMain used for inter-switch between panels
     */
    @Override
    public void selectCopies() {
        // Called by the panels through IMain to switch tabs; selecting by component keeps this
        // independent of tab order.
        tabs.setSelectedComponent(copies.getComponent());
    }
    
    public void selectRecv() {
        tabs.setSelectedComponent(recv.getComponent());
    }
    
    @Override
    public void selectFriends() {
        new Actions.EditFriends(this).actionPerformed(null);
    }

    @Override
    public JFrame frame() {
        return frame;
    }

    @Override
    public void refreshMyPlaces() {
        // Passes a folders event for this computer with an empty path to the home network's
        // observable.
        Network.getHome().getObservable().notifyObservers(new INetwork.FoldersEvent(Network.getThisComputer(), ""));
    }

    @Override
    public void updateSelection(IFolder selectedFolder) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Each tab gets a null icon and a JLabel tab component holding both icon and title;
     * setStatusIcon casts the status tab's component to JLabel and relies on this.
     */
    private void addTab(String title, ImageIcon icon, JComponent component, String tip) {
        JLabel lbl = new JLabel(title);
        lbl.setIcon(icon);
        lbl.setIconTextGap(5);
        lbl.setHorizontalTextPosition(SwingConstants.RIGHT);
        tabs.addTab(title, null, component, tip);
        // addTab appends, so the new tab is at the last index.
        tabs.setTabComponentAt(tabs.getTabCount() - 1, lbl);
    }
    
    @Override
    public void update(final Observable o, final Object arg) {
        if(!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    update(o, arg);
                }
            });
            return;
        }

        // Only computer events whose computer is the same object as Network.getThisComputer()
        // refresh the title and the status line.
        if(arg instanceof INetwork.ComputerEvent && ((INetwork.ComputerEvent) arg).computer == Network.getThisComputer()) {
            setConnectionStatus();
        } 
        else if(arg instanceof INetwork.ShowEvent) {
            show();
        } 
        else if(arg instanceof INetwork.RecvCodeEvent) {
            // For a receive code, the window comes forward, the Receive tab is selected, and the
            // code is passed to the controller's enterCodeAndRecv.
            show();
            selectRecv();
            recv.enterCodeAndRecv(((INetwork.RecvCodeEvent) arg).code);
        } 
        else if(arg instanceof INetwork.ChatEvent) {
            // Each chat line builds a new Chat action for the sending computer and hands it the
            // line.
            new Actions.Chat(this, ((INetwork.ChatEvent) arg).computer).update(((INetwork.ChatEvent) arg).line);
        } 
    }
    

    private void show() {
        if(!frame.isVisible()) frame.setVisible(true);
        // Clears only the ICONIFIED bit, so a maximized state is kept.
        frame.setExtendedState(frame.getExtendedState() & ~JFrame.ICONIFIED);
        // Setting always-on-top around toFront raises the window above other windows; it is then
        // cleared so the window stacks normally again.
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        frame.setAlwaysOnTop(false);
    }
}
