/*
 * Shows the application settings as eight label and field rows, filled from stored properties and
 * this computer's addresses, with Browse, Update and Cancel buttons. Update first reads and
 * validates every value it saves and only then writes the properties, saves them and hides the
 * window. A validation failure shows its message in the error area and leaves the stored
 * properties unchanged. The port readers also decide whether a restart notice follows the save.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.valrador.common.Validators;
import com.renbezo.entities.Application;
import com.renbezo.entities.Network;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PropertiesForm extends GridPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all forms and created on the first Browse, so the chooser keeps its current
     * directory between openings.
     */
    private static JFileChooser fileChooser;
    private final JFrame mainFrame;
    /**
     * Row order defines field indices: row i's label is child 2i and its text field child 2i+1,
     * which getFieldText and setFieldText rely on. For example, "TCP Port: " is row 3 and its
     * field is child 7.
     */
    private String labels[] = {"User Name: ","Computer Name: ",
                                  "Home Password: ",
                                  "TCP Port: ", "UDP Port: ",
                                  "Home Ip: ", "Internet Ip: ",
                                  "Files Location: "};

    private JButton browse;
    private JButton ok, cancel;

    private JTextArea error;
    
    /**
     * Set during Update by getTCPPort and getUDPPort; true when a typed port differs from the
     * stored one.
     */
    private boolean needRestart;

    public PropertiesForm(JFrame mainFrame) {
        this.mainFrame = mainFrame;
        int numPairs = labels.length;

        //Create the labels.
        for (int i = 0; i < numPairs; i++) {
            JLabel l = new JLabel(labels[i], JLabel.TRAILING);
            addWithConstraint(l, 0,i,1,1,0.5,.5,GridBagConstraints.EAST,GridBagConstraints.NONE);

            //Add the text fields and labels.
            JTextField textField = new JTextField(20);
            l.setLabelFor(textField);
            addWithConstraint(textField, 1,i,1,1,0.5,.5,GridBagConstraints.WEST,GridBagConstraints.NONE);
        }

        browse = new JButton("Browse");
        browse.addActionListener(this);
        // Browse sits in column 2 of row 7, beside the files location field.
        addWithConstraint(browse, 2,7,1,1,0.5,.5,GridBagConstraints.EAST,GridBagConstraints.NONE);

        ok = new JButton("Update");
        ok.addActionListener(this);
        // Update and Cancel occupy rows 8 and 9. They are added after all label and field pairs,
        // so the fields stay at child indices 1, 3, …, 15.
        addWithConstraint(ok, 2,numPairs,1,1,0.5,.5,GridBagConstraints.EAST,GridBagConstraints.NONE);
        cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        addWithConstraint(cancel, 2,numPairs+1,1,1,0.5,.5,GridBagConstraints.EAST,GridBagConstraints.NONE);

        error = new JTextArea();
        error.setEnabled(false);
        error.setLineWrap(true);
        error.setText("\n");
        error.setFont(error.getFont().deriveFont(11.0f));
        // The error area spans columns 0 and 1 of rows 8 and 9, to the left of the buttons.
        addWithConstraint(error, 0, numPairs, 2, 2, 0.5, 0.5, GridBagConstraints.CENTER,GridBagConstraints.BOTH);

        // Only computer name, ports and files location are editable; user name, password and both
        // addresses are shown disabled.
        setFieldText(0, Application.PropertyKey.USER_NAME.get(), false);
        setFieldText(1, Application.PropertyKey.COMPUTER_NAME.get(), true);
        setFieldText(2, Application.PropertyKey.HOME_PASSWORD.get(), false);
        setFieldText(3, Application.PropertyKey.LISTENING_PORT.get(), true);
        setFieldText(4, Application.PropertyKey.UDP_PORT.get(), true);
        // If an address lookup throws, that field and any after it stay empty.
        try {
            setFieldText(5, Network.getThisComputer().getInternalIp(), false);
            setFieldText(6, Network.getThisComputer().getExternalIp(), false);
        } catch (Exception e) { }
        setFieldText(7, new File(Application.PropertyKey.SHARED_DIRECTORY.get()).getAbsolutePath(), true);
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        e.setSource(this);
        // Buttons are told apart by action command, which defaults to the button text, so the
        // three labels must stay distinct.
        if (e.getActionCommand().equals(browse.getText()))
        {
         browse();
        }
        else if(e.getActionCommand().equals(cancel.getText()))
        {
            this.getTopLevelAncestor().setVisible(false);
        }
        
        else if(e.getActionCommand().equals(ok.getText()))
        {
            try
            {
                // Every value is read and validated before the first set call, so an exception
                // here changes no property. TCP is read before UDP because getUDPPort keeps a
                // restart already flagged by getTCPPort.
                String computerName = getComputerName();
                String homePassword = getHomePassword();
                int tcpPort = getTCPPort();
                int udpPort = getUDPPort();
                String sharedDirectory = getSharedDirectory();
                
                Application.PropertyKey.COMPUTER_NAME.set(computerName);
                Application.PropertyKey.HOME_PASSWORD.set(homePassword);
                Application.PropertyKey.LISTENING_PORT.set(String.valueOf(tcpPort));
                Application.PropertyKey.UDP_PORT.set(String.valueOf(udpPort));
                Application.PropertyKey.SHARED_DIRECTORY.set(sharedDirectory);
                
                // The mode follows the UDP port: 0 stores "1" and any other port stores "0"; an
                // empty UDP field counts as 0.
                Application.PropertyKey.UDP_TCP_MODE.set(udpPort == 0 ? "1" : "0");
                
                Application.saveProperties();
                this.getTopLevelAncestor().setVisible(false);
                if (needRestart)
                {
                     JOptionPane.showMessageDialog(this,"Properties were updated.\nRestart the application to make them work");
                }
            }
            catch(Exception ex)
            {
                // Validation messages such as "Illegal port number" appear here, and the window
                // stays open.
                error.setText(ex.getMessage() + '\n');
                error.setVisible(true);
            }
        }
    }
    
    
    
    
    private String getFieldText(int field) {
        // field*2 + 1 maps a row to its text field; row 7, files location, is child 15.
        return ((JTextField) this.getComponent(field*2 + 1)).getText();
    }
    
    private void setFieldText(int field, String text, boolean enabled) {
        ((JTextField) this.getComponent(field*2 + 1)).setText(text);
        ((JTextField) this.getComponent(field*2 + 1)).setEnabled(enabled);
    }
    
    public String getComputerName()
    {
        String value = getFieldText(1).trim();
        if (!Validators.isNameValid(value)) throw new IllegalStateException("Illegal computer name");
        return value;
    }
    
    public String getHomePassword()
    {
        return getFieldText(2).trim();
    }
    
    public String getSharedDirectory()
    {
        String value = getFieldText(7).trim();
        File f = new File(value);
        // Only existence is checked; relative text resolves against the working directory and is
        // stored as an absolute path.
        if (!f.exists()) throw new IllegalStateException("Files location not exist");                    
        return f.getAbsolutePath();
    }
    
    public int getTCPPort()
    {
      String value = getFieldText(3).trim();
      // An empty field returns 0 and leaves needRestart as it was.
      if (Utils.isEmpty(value)) return 0;

      try
      {
       int v = Integer.parseInt(value);
       // Example: with 5000 stored, typing 5001 sets needRestart to true, while typing 5000 sets
       // it to false.
       needRestart = v != Application.PropertyKey.LISTENING_PORT.getInt();
       return v;
      }
      catch(Exception e)
      {
       // Any parse failure, such as letters or a value beyond int range, becomes this message.
       throw new IllegalStateException("Illegal port number");
      }
    }
    
    public int getUDPPort()
    {
      String value = getFieldText(4).trim();
      if (Utils.isEmpty(value)) return 0;
      
      try
      {
       int v = Integer.parseInt(value);
       // keep a restart already required by a changed TCP port
       needRestart = needRestart || v != Application.PropertyKey.UDP_PORT.getInt();
       return v;
      }
      catch(Exception e)
      {
       throw new IllegalStateException("Illegal port number");
      }
    }
        
    private void browse()
    {
        if (fileChooser == null)
        {
         fileChooser = new JFileChooser();
         fileChooser.setApproveButtonText("Select");
         fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         fileChooser.setMultiSelectionEnabled(false);
        }
        
        int returnVal = fileChooser.showOpenDialog(mainFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
         // The chosen path only replaces the field text; it is validated and saved on Update.
         setFieldText(7,fileChooser.getSelectedFile().getAbsolutePath(), true);
        }
    }
}
