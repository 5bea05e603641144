/*
 * Collects the Swing actions that the UI's menus and popups attach to. Each nested AbstractAction
 * sets its menu label, and sometimes its enabled state or icon, from the computer, folder, file or
 * copy it is built for. On activation it either opens a dialog over the main frame or hands the
 * work to shared entry points such as Network and Copies. Because that state is read in the
 * constructor, enabled flags and icons reflect the moment the menu was built, not the click. Paste
 * reads the system clipboard when constructed, then asks the user to confirm and turns the
 * contents into queued copies through Copies. The Chat actions share one static map of dialogs
 * keyed by computer UUID.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.Application;
import com.renbezo.entities.Copies;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.ICopy;
import com.renbezo.entities.IFile;
import com.renbezo.entities.IFolder;
import com.renbezo.entities.INetwork;
import com.renbezo.entities.IPlace;
import com.renbezo.entities.IServer;
import com.renbezo.entities.ISpace;
import com.renbezo.entities.Network;
import com.renbezo.entities.RemotePlaces;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Holds only the shared popup menu; every nested action class is static and works without an
 * Actions instance.
 */
public class Actions {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * reaches the same popup menu.
     */
    private static Actions instance = new Actions();

    public static Actions getInstance() {
        return instance;
    }

    /**
     * A single menu reused for every context popup; callers fill it after getPopupMenu has emptied
     * it.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    public JPopupMenu getPopupMenu() {
        // Clearing on each call keeps items from the previously shown popup from carrying over;
        // any caller still holding the menu from an earlier call sees it emptied as well.
        popupMenu.removeAll();
        return popupMenu;
    }

    /**
     * Shows the existing main frame again rather than creating a window.
     */
    public static class AppShow extends AbstractAction {
        private static final long serialVersionUID = 1L;       
        private final JFrame mainFrame;
        public AppShow(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Open");
        }
        public void actionPerformed(ActionEvent e) {
            mainFrame.setVisible(true);
        }
    }

    public static class AppProperties extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public AppProperties(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Properties...");
        }
        public void actionPerformed(ActionEvent e) {
            // The dialog is modal, so setVisible below blocks until the properties form is closed.
            JDialog dialog = new JDialog(mainFrame, "RenbeZo Properties", true);
            dialog.setLocationByPlatform(true);
            dialog.setContentPane(new PropertiesForm(mainFrame));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    /**
     * Serves two menus: the one-argument constructor leaves computer null and is labelled "Add
     * Friend...", while the two-argument one carries a computer into the form and is labelled
     * "Find...".
     */
    public static class AddFriend extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final IMain main;    
        private IComputer computer;
        public AddFriend(IMain main) {
            this.main = main;
            putValue(NAME, "Add Friend...");
        }
        public AddFriend(IMain main, IComputer computer) {
            this.main = main;
            this.computer = computer;
            putValue(NAME, "Find...");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(main.frame(), "Add Friend", true);
            dialog.setLocationByPlatform(true);
            // computer is passed as is, so the form receives null when the action came from the
            // one-argument constructor.
            dialog.setContentPane(new AddFriendForm(main, computer));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class EditFriends extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final IMain main;
        public EditFriends(IMain main) {
            this.main = main;
            putValue(NAME, "Friends...");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(main.frame(), "Friends", true);
            dialog.setLocationRelativeTo(main.frame());
            dialog.setContentPane(new EditFriendsForm(main));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    /**
     * Accepts through the friends network from Network.getFriends(), whichever network the
     * computer's own getNetwork would return.
     */
    public static class AcceptFriend extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IComputer computer;
        public AcceptFriend(IComputer computer) {
            this.computer = computer;
            putValue(NAME,  "Accept");
        }
        public void actionPerformed(ActionEvent e) {
            Network.getFriends().acceptComputer(computer);
        }        
    }

    /**
     * Removes the computer from the network returned by its own getNetwork, not from a fixed
     * network.
     */
    public static class RemoveComputer extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IComputer computer;
        public RemoveComputer(IComputer computer) {
            this.computer = computer;
            putValue(NAME,  "Remove");
        }
        public void actionPerformed(ActionEvent e) {
            computer.getNetwork().removeComputer(computer);
        }
    }

    public static class ApproveWrite extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IComputer computer;
        public ApproveWrite(IComputer computer) {
            this.computer = computer;
            putValue(NAME,  "Auto Approve");
            // The check icon is added only when the computer already has write permission at
            // construction; toggling later does not change this instance's icon.
            if (computer.hasWritePermission()) {
                putValue(SMALL_ICON, Icons.IconType.OK_SMALL.getIcon());
            }
        }
        public void actionPerformed(ActionEvent e) {
            computer.getNetwork().toggleWritePermission(computer);
        }        
    }

    /**
     * Asks the server for a computer's current address; the action passes itself as the listener,
     * so the reply arrives in handleFindUuid.
     */
    public static class FindComputer extends AbstractAction implements IServer.IFindUuidListener {
        private static final long serialVersionUID = 1L;        
        private IComputer computer;
        public FindComputer(IComputer computer) {
            this.computer = computer;
            putValue(NAME,  "Refresh");
        }
        public void actionPerformed(ActionEvent e) {
            Network.getServer().findUuid(computer.getUuid(), computer.getUserName(), this);
        }
        /**
         * Only an OK status updates the computer, setting its external IP and listening port and
         * marking it verified; any other status leaves all three untouched.
         */
        public void handleFindUuid(IServer.ResponseStatus status, String ip, int port) {
            if (status == IServer.ResponseStatus.OK) {
                computer.setExternalIp(ip);
                computer.setListeningPort(port);
                computer.setIsVerified(true);
            }
        }        
    }

    public static class RefreshNetworks extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final IMain main;
        private INetwork[] networks;
        public RefreshNetworks(IMain main, INetwork[] networks) {
            this.main = main;
            this.networks = networks;
            putValue(NAME, "Refresh All (Auto Discovery)");
        }
        public void actionPerformed(ActionEvent e) {
            // Auto discovery runs on a new thread so the calling thread is not held up;
            // refreshMyPlaces is then called at once, without waiting for discovery to finish.
            new Thread(new AutoDiscovery(main)).start();
            main.refreshMyPlaces();
        }        
    }

    public static class RefreshFolder extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IFolder folder;
        public RefreshFolder(IFolder folder) {
            this.folder = folder;
            putValue(NAME, "Refresh");
        }
        public void actionPerformed(ActionEvent e) {
            // A folder on this computer is refreshed by notifying the network's observers with a
            // FoldersEvent for its computer and path; a folder elsewhere is reloaded by calling
            // getFolders(true) instead.
            if (folder.getComputer().isThisComputer()) {
                folder.getComputer().getNetwork().getObservable().notifyObservers(new INetwork.FoldersEvent(folder.getComputer(), folder.getPath()));
            } else {
                folder.getFolders(true);
            }
        }        
    }

    public static class Chat extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        /**
         * Static, so all Chat actions share one dialog per computer UUID; a dialog, once created,
         * stays in the map and is reused for the rest of the run.
         */
        private static Map<String, JDialog> chats = new HashMap<String, JDialog>();

        private final IMain main;
        private IComputer computer;

        public Chat(IMain main, IComputer c) {
            this.main = main;
            this.computer = c;
            // Enabled only if the computer is connected when the menu item is built.
            setEnabled(c.isConnected());
            putValue(NAME, "Chat...");
        }

        /**
         * get creates the dialog on first use; it is non-modal, so setVisible returns at once.
         */
        public void actionPerformed(ActionEvent e) {
            get(computer).setVisible(true);            
        }       

        /**
         * Creates a non-modal dialog owned by this action's main frame, titled with the user name,
         * and caches it by UUID; later calls for the same UUID return the cached dialog even if
         * another Chat instance created it. The parameter hides the computer field.
         */
        public JDialog get(IComputer computer) {
            if (!chats.containsKey(computer.getUuid())) {
                JDialog dialog = new JDialog(main.frame(), "Chat " + computer.getUserName(), false);
                dialog.setLocationByPlatform(true);
                dialog.setContentPane(new ChatPanel(main, computer));
                dialog.pack();
                chats.put(computer.getUuid(), dialog);
            }
            return chats.get(computer.getUuid());
        }

        /**
         * Routes a line to the ChatPanel of this action's computer, creating the dialog hidden if
         * needed, so a line can be delivered before the user ever opened the chat; the cast relies
         * on get installing a ChatPanel as the content pane.
         */
        public void update(String line) {
            ((ChatPanel)get(computer).getContentPane()).update(line);
        }
    }

    public static class RemoveSpace extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IFolder folder;
        public RemoveSpace(IFolder folder) {
            this.folder = folder;
            putValue(NAME, "Remove");
        }
        public void actionPerformed(ActionEvent e) {
            // The space is removed from the home network by the folder's path string, not by the
            // folder object.
            Network.getHome().removeSpace(folder.getPath());
        }        
    }

    public static class EditSpaceFriends extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        private ISpace space;
        public EditSpaceFriends(JFrame mainFrame, ISpace space) {
            this.mainFrame = mainFrame;
            this.space = space;
            putValue(NAME, "Friends...");
        }
        public void actionPerformed(ActionEvent e) {
            // Modal dialog titled with the space's path; SpaceFriendsForm gets the space but not
            // the frame.
            JDialog dialog = new JDialog(mainFrame, "Edit friends for " + space.getPath(), true);
            dialog.setLocationRelativeTo(mainFrame);
            dialog.setContentPane(new SpaceFriendsForm(space));
            dialog.pack();
            dialog.setVisible(true);
        }        
    }

    public static class CopyFiles extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private IFile[] files;
        private IFolder folder;
        public CopyFiles(IFolder folder, IFile[] files) {
            putValue(NAME, "Download");
            this.files = files;
            this.folder = folder;
        }
        /**
         * Collects the selected file names, then queues one copy entry: the source is the folder's
         * computer with the path made relative by RemotePlaces, and the target is this computer at
         * the folder's own path. The immediate flag is true and the print flag false. Example:
         * a.txt and b.txt become names {"a.txt", "b.txt"} in a single add call.
         */
        public void actionPerformed(ActionEvent e) {
            String[] names = new String[files.length];
            for (int i=0; i < names.length; i++) {
                names[i] = files[i].getName();
            }
            Copies.getInstance().add(
                folder.getComputer(), RemotePlaces.getRelativePath(folder.getComputer().getUuid(), folder.getPath()),
                Network.getThisComputer(), folder.getPath(), names, true, false);
        }
    }

    public static class Paste extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final IMain main;
        private IFolder targetFolder;
        private Transferable transferable;
        public Paste(IMain main, IFolder folder) {
            this.main = main;
            putValue(NAME, "Paste");
            this.targetFolder = folder;
            // check for flavors - enable
            try {
                // Snapshot of the clipboard taken when the menu is built; actionPerformed imports
                // this snapshot, not whatever the clipboard holds at click time. A failure here is
                // swallowed and leaves transferable null.
                transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                // Contents offering neither the copy flavor nor the file-list flavor are dropped,
                // so a later click does nothing.
                if (!hasFlavor(transferable.getTransferDataFlavors())) {
                    transferable = null;
                }
            } catch (Throwable e) {}
            // Enabled depends only on the target folder and its computer, not on whether the
            // clipboard held a usable flavor; assigning the protected field directly fires no
            // property-change event.
            this.enabled = (targetFolder != null) && targetFolder.getComputer().isComputer();
        }
        public void actionPerformed(ActionEvent e) {
            // Nothing to paste into; with a dropped or unreadable clipboard snapshot the click is
            // likewise a silent no-op.
            if (targetFolder == null) {
                return;
            }
            if (transferable != null) {
                importTransferable(transferable);
            }
        }

        /** target folder of copy is the folder where a file will be pasted; source file is null for copying folder
         * @param sourceFolder
         * @param sourceFiles
         * @param targetFolder
         */
        public static void doCopy(IFolder sourceFolder, IFile[] sourceFiles, IFolder targetFolder, boolean print) {
            // A non-empty file array queues one entry for those names with the given print flag;
            // otherwise the whole folder is queued with null names. Example: files {x.pdf} gives
            // names {"x.pdf"}, while an empty array copies the folder.
            if ((sourceFiles != null) && (sourceFiles.length > 0)) {
                String[] files = new String[sourceFiles.length];
                for (int i=0; i < files.length; i++) {
                    files[i] = sourceFiles[i].getName();
                }
                Copies.getInstance().add(sourceFolder.getComputer(), sourceFolder.getPath(), 
                    targetFolder.getComputer(), targetFolder.getPath(), 
                    files, true, print);
            } else if (sourceFolder != null) {
                // Folder copies always pass print as false, whatever the caller asked; when both
                // arguments are null nothing is queued.
                Copies.getInstance().add(sourceFolder.getComputer(), sourceFolder.getPath(), 
                    targetFolder.getComputer(), targetFolder.getPath(), 
                    null, true, false);                
            }
        }

        // assume all files are from this computer                 
        public static void doCopy(File[] files, IFolder targetFolder, boolean print) {
            // Only the first entry is queued with the immediate flag true, because the flag is
            // cleared at the end of each pass. Example: [photos/, scan.pdf] queues photos as
            // immediate and scan.pdf as not immediate.
            boolean isImmediate = true;
            for (File file : files) {
                // A directory is copied whole from its own path with null names and print false; a
                // file is copied from its parent directory as a single-name entry, and only files
                // carry the print flag.
                if (file.isDirectory()) {
                    Copies.getInstance().add(Network.getThisComputer(), file.getPath(), 
                        targetFolder.getComputer(), targetFolder.getPath(), 
                        null, isImmediate, false);
                } else {
                    Copies.getInstance().add(Network.getThisComputer(), file.getParent(), 
                        targetFolder.getComputer(), targetFolder.getPath(), 
                        new String[] { file.getName() }, isImmediate, print);
                }
                isImmediate = false;
            }
        }

        /**
         * True as soon as any offered flavor is the app's copy flavor or the platform file-list
         * flavor; an empty array gives false.
         */
        public static boolean hasFlavor(DataFlavor[] transferFlavors) {
            for (DataFlavor flavor : transferFlavors) {
                if (flavor.equals(TransferableCopy.CopyDataFlavor) || flavor.equals(DataFlavor.javaFileListFlavor)) {
                    return true;
                }
            }
            return false;
        }

        public boolean importTransferable(Transferable transferable) {
            // The copy flavor is tested first, so data offering both is imported as an in-app
            // copy; data offering neither returns false.
            if (transferable.isDataFlavorSupported(TransferableCopy.CopyDataFlavor)) {
                return importCopy(transferable);
            } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return importFiles(transferable);
            }
            return false;
        }

        /**
         * Returns false only when the copy data cannot be extracted; once the dialog has been
         * shown it returns true whether the user confirms or declines.
         */
        public boolean importCopy(Transferable transferable) {
            TransferableCopy.CopyData transferData;
            try {
                transferData = (TransferableCopy.CopyData)transferable.getTransferData(TransferableCopy.CopyDataFlavor);
            } catch (Exception e) {
                return false;
            }
            // A null file array in the copy data means a whole folder was copied, which matches
            // how doCopy treats null files.
            String what = (transferData.files == null) ? "folder" : "files";
            String message = String.format("Copy %s from %s to %s", what, transferData.folder.getComputer().toString(), targetFolder.getComputer().toString());
            JCheckBox checkbox = new JCheckBox("Print file after copy");
            // The print checkbox is shown only when the target is the home or this computer;
            // otherwise it never appears and stays unselected, so print is false.
            Object[] params = (targetFolder.getComputer().isHomeComputer() || targetFolder.getComputer().isThisComputer()) ? new Object[] { message, checkbox } : new Object[] { message };
            int option = JOptionPane.showConfirmDialog(main.frame(), params, "Confirm copy", JOptionPane.YES_NO_OPTION);
            Application.logger().info(checkbox.isSelected()+"");
            // Declining queues nothing; after a confirmed copy, selectCopies is called on main.
            if (option == JOptionPane.YES_OPTION) {
                doCopy(transferData.folder, transferData.files, targetFolder, checkbox.isSelected());
                main.selectCopies();
            }
            return true;
        }

        /**
         * Returns false only when the file list cannot be extracted; the cast is unchecked and
         * relies on the file-list flavor delivering a List of File.
         */
        public boolean importFiles(Transferable transferable) {
            List<File> files;
            try {
                files = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Exception e) {
                return false;
            }
            // The label comes from the first entry alone. Example: [docs/, a.txt] is described as
            // "folder" even though a file follows.
            String what = files.get(0).isDirectory() ? "folder" : "files";
            // The source is named as this computer, since file-list data holds java.io.File paths
            // on the local file system.
            String message = String.format("Copy %s from %s to %s", what, Network.getThisComputer().toString(), targetFolder.getComputer().toString());
            JCheckBox checkbox = new JCheckBox("Print file after copy");
            Object[] params = (targetFolder.getComputer().isHomeComputer() || targetFolder.getComputer().isThisComputer()) ? new Object[] { message, checkbox } : new Object[] { message };
            int option = JOptionPane.showConfirmDialog(main.frame(), params, "Confirm copy", JOptionPane.YES_NO_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                // The list becomes an array for doCopy(File[], ...), where its first entry is the
                // one queued as immediate.
                doCopy(files.toArray(new File[files.size()]), targetFolder, checkbox.isSelected());
                main.selectCopies();
            }
            return true;
        }
    }

    public static class Backup extends AbstractAction {
        private static final long serialVersionUID = 1L;       
        private final IPlace place;
        private final IComputer target;
        public Backup(IPlace place, IComputer target) {
            putValue(NAME, "Backup");
            this.place = place;
            this.target = target;
        }
        public void actionPerformed(ActionEvent e) {
            // The whole backup of the place is delegated to Copies.
            Copies.getInstance().backup(place);
        }        
    }

    public static class OpenContainingFolder extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private File file;
        public OpenContainingFolder(ICopy copy) {
            putValue(NAME, "Open Containing Folder");
            // For a copy, the directory that contains its file is opened.
            file = copy.getFile().getParentFile();
            // Enabled only when the Desktop API exists and supports OPEN, checked once when the
            // menu is built.
            enabled = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
        }
        public OpenContainingFolder(IFolder folder) {
            putValue(NAME, "Open Containing Folder");
            // For a folder, the folder's own file is opened, not its parent.
            file = folder.getFile();
            enabled = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
        }
        public void actionPerformed(ActionEvent e) {
            try {
                // Any failure, such as a path that no longer exists, is shown in an error dialog
                // with no owner window instead of being thrown.
                Desktop.getDesktop().open(file);
            } catch (Throwable e1) {
                JOptionPane.showMessageDialog(null, e1.getMessage(), "Open Containing Folder", JOptionPane.ERROR_MESSAGE);
            }
        }        
    }

    public static class Print extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy copy;
        private boolean withDialog;
        public Print(ICopy copy, boolean withDialog) {
            putValue(NAME, "Print");
            this.copy = copy;
            this.withDialog = withDialog;
            enabled = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.PRINT);
        }
        public void actionPerformed(ActionEvent e) {
            try {
                String fileName = copy.getFileName();
                // The flavor comes from the file name's ending and is case-sensitive: "a.pdf" maps
                // to the PDF URL flavor, while "a.PDF" or "a.docx" map to null, which later forces
                // the Desktop print path.
                DocFlavor docFlavor = fileName.endsWith(".jpg") ? DocFlavor.URL.JPEG : fileName.endsWith(".png") ? DocFlavor.URL.PNG : 
                    fileName.endsWith(".pdf") ? DocFlavor.URL.PDF : null;
                PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
                // The default printer is kept only if it accepts the flavor; otherwise the first
                // service that supports it is used, or null if there is none. With a null flavor
                // this search is skipped.
                if ((docFlavor != null) && ((printService == null) || (!printService.isDocFlavorSupported(docFlavor)))) {
                    printService = null;
                    PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, null);
                    if ((printServices != null) && (printServices.length > 0)) {
                        printService = printServices[0];
                    }
                }
                // Example: withDialog false, report.png, and a default printer without PNG support
                // while another printer supports it; the file then goes straight to that other
                // printer as a direct job.
                if (withDialog || (docFlavor == null) || (printService == null)) {
                    // we have dialog or
                    // we do not know flavor or printer
                    Desktop.getDesktop().print(copy.getFile());
                } else {
                    // no dialog, we know flavor, we know printer
                    SimpleDoc doc = new SimpleDoc(copy.getFile().toURI().toURL(), docFlavor, null);
                    // The document is given as the file's URL to match the DocFlavor.URL flavors
                    // chosen above; the only attribute is a job name equal to the file name.
                    DocPrintJob printerJob = printService.createPrintJob();
                    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                    aset.add(new JobName(fileName, Locale.getDefault()));
                    printerJob.print(doc, aset);
                }
            } catch (Throwable e1) {
                // Every failure, from URL conversion to the print call, ends in an error dialog
                // rather than an exception.
                JOptionPane.showMessageDialog(null, e1.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
            }
        }        
    }


    public static class Open extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy copy;
        public Open(ICopy copy) {
            putValue(NAME, "Open");
            this.copy = copy;
            // Enabled only when the Desktop API exists and supports OPEN, checked once when the
            // menu is built.
            enabled = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
        }
        public void actionPerformed(ActionEvent e) {
            try {
                Desktop.getDesktop().open(copy.getFile());
            } catch (Throwable e1) {
                JOptionPane.showMessageDialog(null, e1.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
            }
        }        
    }

    public static class ApproveCopy extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy copy;
        public ApproveCopy(ICopy copy) {
            putValue(NAME, "Approve");
            this.copy = copy;
        }
        public void actionPerformed(ActionEvent e) {
            Copies.getInstance().approveCopy(copy);
        }        
    }

    public static class PauseCopy extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy copy;
        public PauseCopy(ICopy copy) {
            putValue(NAME, "Pause");
            this.copy = copy;
            // Enabled only if Copies reports the copy as active when the menu is built.
            enabled = Copies.getInstance().isActive(copy);
        }
        public void actionPerformed(ActionEvent e) {
            Copies.getInstance().pauseCopy(copy);
        }        
    }

    public static class ResumeCopy extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy copy;
        public ResumeCopy(ICopy copy) {
            putValue(NAME, "Resume");
            this.copy = copy;
            // Enabled only if Copies reports the copy as resumable when the menu is built.
            enabled = Copies.getInstance().isResumable(copy);
        }
        public void actionPerformed(ActionEvent e) {
            Copies.getInstance().resumeCopy(copy);
        }        
    }

    public static class RemoveCopies extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private ICopy[] copies;
        public RemoveCopies(ICopy[] copies) {
            putValue(NAME, "Remove");
            this.copies = copies;
        }
        public void actionPerformed(ActionEvent e) {
            boolean yesToAll = false;
            for (ICopy copy : copies) {
                boolean yes = false;
                // Only copies that isActive reports as inactive are removed; active copies in the
                // selection are left in place.
                if (yesToAll || !Copies.getInstance().isActive(copy)) {
                    yes = true;
                } 
                if (yes || yesToAll) {
                    // Each removed copy is paused before it is removed.
                    Copies.getInstance().pauseCopy(copy);
                    Copies.getInstance().removeCopy(copy);
                }
            }
        }        
    }

    public static class RemoveAllCompleted extends AbstractAction {
        private static final long serialVersionUID = 1L;               
        public RemoveAllCompleted() {
            putValue(NAME, "Remove all completed");
        }
        public void actionPerformed(ActionEvent e) {
            Copies.getInstance().removeAllCompleted();
        }        
    }

    public static class RemoveAll extends AbstractAction {
        private static final long serialVersionUID = 1L;               
        public RemoveAll() {
            putValue(NAME, "Remove all");
        }
        public void actionPerformed(ActionEvent e) {
            Copies.getInstance().removeAll();
        }        
    }

    public static class Login extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public Login(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Login");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "Login", true);
            dialog.setLocationByPlatform(true);
            LoginForm form = new LoginForm(mainFrame);
            dialog.setContentPane(form);
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class LoginOther extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public LoginOther(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Login");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "Login", true);
            dialog.setLocationByPlatform(true);
            LoginForm form = new LoginForm(mainFrame);
            dialog.setContentPane(form);
            // Unlike Login, setLogin is called on the form before pack, so the dialog's size
            // reflects the state it sets.
            form.setLogin();
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class GoogleAccount extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public GoogleAccount(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Google Account");
        }

        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "Login", true);
            dialog.setLocationByPlatform(true);
            dialog.setContentPane(new Oauth2Form(mainFrame));
            dialog.pack();
            // Resizing is turned off after pack, keeping the dialog at the form's preferred size.
            dialog.setResizable(false);
            dialog.setVisible(true);
        }
    }


    public static class About extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public About(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "About");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "RenbeZo About", true);
            dialog.setLocationByPlatform(true);
            dialog.setContentPane(new AboutForm());
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class Welcome extends AbstractAction {
        private static final long serialVersionUID = 1L;               
        private final IMain main;
        public Welcome(IMain main) {
            this.main = main;
            putValue(NAME, "Welcome");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(main.frame(), "RenbeZo Welcome", true);
            dialog.setLocationByPlatform(true);
            dialog.setContentPane(new WelcomeForm(main));
            dialog.pack();
            dialog.setResizable(false);
            dialog.setVisible(true);
        }
    }

    public static class Exit extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public Exit(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Exit");
        }
        public void actionPerformed(ActionEvent e) {
            mainFrame.dispose();
            // Disposing the frame alone would not end the program; System.exit stops the JVM with
            // status 0 even while other threads, such as discovery threads, are still running.
            System.exit(0);
        }
    }
    
    public static class CheckPort extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        public CheckPort(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Check Port...");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "Check Port...", true);
            dialog.setLocationByPlatform(true);
            dialog.setContentPane(new CheckPortForm());
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class ToggleVerification extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        public ToggleVerification() {
            putValue(NAME, "Verification");
            // The icon shows the verification state at construction: a check when on, the NO icon
            // when off.
            if (Network.isVerificationOn()) {
                putValue(SMALL_ICON, Icons.IconType.OK_SMALL.getIcon());
            } else {
                putValue(SMALL_ICON, Icons.IconType.NO_SMALL.getIcon());
            }
        }
        public void actionPerformed(ActionEvent e) {
            // Flips the global setting; this instance's icon is not updated, since it was fixed in
            // the constructor.
            Network.setVerificationOn(!Network.isVerificationOn());
        }        
    }

    public static class SendLink extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final JFrame mainFrame;
        private IFile[] files;
        public SendLink(JFrame mainFrame) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Send...");
        }
        public SendLink(JFrame mainFrame, IFile[] files) {
            this.mainFrame = mainFrame;
            putValue(NAME, "Send...");
            this.files = files;
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(mainFrame, "Send by email", true);
            dialog.setLocationRelativeTo(mainFrame);
            // files is null when the action came from the one-argument constructor and is passed
            // to the form as is.
            dialog.setContentPane(new SendLinkForm(mainFrame, files));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    public static class Publish extends AbstractAction {
        private static final long serialVersionUID = 1L;        
        private final IMain main;
        public Publish(IMain main) {
            this.main = main;
            putValue(NAME, "Publish...");
        }
        public void actionPerformed(ActionEvent e) {
            JDialog dialog = new JDialog(main.frame(), "Published Folders", true);
            dialog.setLocationByPlatform(true);
            // PublishForm receives both main and its frame.
            dialog.setContentPane(new PublishForm(main, main.frame()));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

}
