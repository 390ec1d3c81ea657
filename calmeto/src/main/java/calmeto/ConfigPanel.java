/*
 * Shows one unit's settings file in a Swing form and writes edits back to it. The constructor
 * builds the widgets, then ties each property key to one widget in mappings. init keeps the file
 * and its Properties, then copies each value into its widget: text into text fields, "Y" into a
 * ticked box, a name into the mode list. The Save button reverses this into that same Properties
 * object and stores it to the file, so init is meant to run before Save. Until then inbound is
 * null and the write fails into the error dialog.
 */
package calmeto;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Configuration panel for a single configured unit. This is a small GUI that
 * will show a definition of a config
 */
public class ConfigPanel extends JPanel {

    /**
     * Field mapping, we map the config "elements" on the config files to the
     * UI
     */
    HashMap<String, JComponent> mappings = new HashMap<String, JComponent>();
    /**
     * The properties file in the UI
     */
    Properties data = new Properties();
    /**
     * the config file this represents
     */
    File inbound = null;

    /**
     * Sets itself up
     */
    public ConfigPanel() {
        // Must come before the puts: until initComponents runs every widget field is null, and a
        // null entry would break setEnabled and be skipped by every instanceof test in init and
        // save.
        initComponents();
        // Fifteen keys, each tied to one widget. Three keys (DEBUG, DEBUGONCE,
        // RENAME_TO_TIMESTAMP) use check boxes, METHOD uses the combo box, and the rest use text
        // fields, PASSWORD included, since JPasswordField is a JTextField.
        mappings.put("METHOD", txtMode);
        mappings.put("DEBUG", chkDebug);
        mappings.put("REMOTE_DOWNLOAD_REMOTE_ROOT", txtDownloadRemoteRoot);
        mappings.put("REMOTE_DOWNLOAD_LOCAL_DOWNLOAD", txtDownloadLocalRoot);
        mappings.put("MONITOR_DELAY", txtMonitorDelay);
        mappings.put("URL", txtURL);
        mappings.put("USERNAME", txtUser);
        // The password field is handled by the JTextField branches, so its text goes into the file
        // exactly as typed.
        mappings.put("PASSWORD", txtPass);
        mappings.put("SERVER", txtHost);
        mappings.put("PORT", txtPort);
        mappings.put("DEBUGONCE", chkOneTime);
        mappings.put("RENAME_TO_TIMESTAMP", chkTimestamp);
        mappings.put("LOCAL_PATH", txtUploadLocalRoot);
        mappings.put("REMOTE_PATH", txtUploadRemoteRoot);
        mappings.put("UPLOAD_ONLY_THESE_EXT", txtUploadExtensions);
    }

    /**
     * Enables or disables all the mapped components
     *
     * @param ena passed to the setEnabled
     */
    @Override
    public void setEnabled(boolean ena) {
        // Only the fifteen mapped widgets change. The labels and the Save button keep their state,
        // and this override does not call the JPanel version.
        for (String key : mappings.keySet()) {
            JComponent comp = mappings.get(key);
            comp.setEnabled(ena);
        }
    }

    /**
     * Initialize the panel with data. THROWS an exception in UI to make it easy
     *
     * @param inbound the inbound file
     * @param data the data loaded from the file
     * @throws Exception in UI to make it easy
     */
    public void init(File inbound, Properties data) throws Exception {
        // Kept for the Save handler, which writes to this file. It stays null until init has run.
        this.inbound = inbound;
        // Keeps the caller's Properties object itself, so the caller sees the changes Save makes
        // to it.
        this.data = data;
        // Walks the file's keys, not the mappings. A widget whose key is missing from this file
        // keeps whatever it showed before, so it may still hold a value from an earlier init.
        for (Object key : data.keySet()) {
            String value = data.getProperty(key.toString());
            // The match is exact and case-sensitive: "method" would be reported as unmapped and
            // would not fill the mode list.
            if (mappings.containsKey(key.toString())) {
                JComponent comp = mappings.get(key.toString());
                // "y" or "Y" ticks a box, but "yes" or "1" leaves it unticked. Because the combo
                // box is not editable, a METHOD outside FTP, HTTPS and NEO (for example "ftps")
                // leaves the current choice as it was.
                if (comp instanceof JTextField) {
                    ((JTextField) comp).setText(value);
                } else if (comp instanceof JCheckBox) {
                    ((JCheckBox) comp).setSelected(value.equalsIgnoreCase("Y"));
                } else if (comp instanceof JComboBox) {
                    ((JComboBox) comp).setSelectedItem(value);
                }
            } else {
                // An unmapped key is only reported. It stays in data, so Save writes it back to
                // the file unchanged.
                System.err.println("Unmapped field : " + key + "->" + value);
            }
        }
        // The count covers every key in the file, unmapped ones included.
        System.out.println("Loaded : " + this.data.size());
    }

    /**
     * UI form to be saved
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created before any is configured or laid out, because the layout groups
        // below refer to all of them at once.
        jLabel15 = new JLabel();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        txtHost = new JTextField();
        txtUser = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        txtUploadRemoteRoot = new JTextField();
        txtUploadLocalRoot = new JTextField();
        jLabel4 = new JLabel();
        txtPass = new JPasswordField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        txtMonitorDelay = new JTextField();
        jLabel8 = new JLabel();
        chkOneTime = new JCheckBox();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        chkTimestamp = new JCheckBox();
        chkDebug = new JCheckBox();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        txtDownloadLocalRoot = new JTextField();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        txtDownloadRemoteRoot = new JTextField();
        txtURL = new JTextField();
        jLabel16 = new JLabel();
        txtPort = new JTextField();
        jLabel17 = new JLabel();
        txtUploadExtensions = new JTextField();
        txtMode = new JComboBox<String>();

        jLabel15.setText("Utimate Host");

        // The Save button's only action is the handler that writes the form back to the file.
        jButton1.setText("Save");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel1.setText("Mode");

        // A blank host is not written as an empty value. Save drops the SERVER key from the file
        // instead.
        txtHost.setToolTipText("if blank this is hosted");

        jLabel2.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel2.setText("Utimate Host / Port");

        jLabel3.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel3.setText("Username");

        // The panel neither checks nor adds the trailing slash; the text is saved as typed.
        txtUploadRemoteRoot.setToolTipText("Folder under the practices/### to send or recv data. Needs a / at the end.");

        txtUploadLocalRoot.setToolTipText("The local folder to pull the data from., shouldn't have a \\ at the end. Click on the label for a file chooser. ");

        jLabel4.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel4.setText("Password");

        jLabel5.setBackground(new Color(204, 204, 255));
        jLabel5.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel5.setText("Upload Data To Server Settings (If Blank Ignore)");
        jLabel5.setOpaque(true);

        jLabel6.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel6.setText("Local Folder To Send");
        // Clicking this label opens a folder chooser that fills the upload local folder field.
        jLabel6.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel6MouseClicked(evt);
            }
        });

        jLabel7.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel7.setText("Remote Folder To Post ");

        // The field is free text, so no number check happens here. Blank removes MONITOR_DELAY
        // from the file.
        txtMonitorDelay.setToolTipText("if blank set to 60");

        jLabel8.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel8.setText("Secs wait for new data");

        // This box is stored under DEBUGONCE, as "Y" when ticked.
        chkOneTime.setText("Debug One File");

        jLabel9.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel9.setText("Process One File Only");

        jLabel10.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel10.setText("Rename To Add Time");

        // This box is stored under RENAME_TO_TIMESTAMP, as "Y" when ticked.
        chkTimestamp.setText("Timestamp So Files Are different");

        chkDebug.setText("Debug Mode");

        jLabel11.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel11.setText("Debug Mode");

        jLabel12.setBackground(new Color(204, 204, 255));
        jLabel12.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel12.setText("Download Files From Server Settings (If Blank Ignore)");
        jLabel12.setOpaque(true);

        txtDownloadLocalRoot.setToolTipText("The local folder to dump the data to., shouldn't have a \\ at the end. Click on the label for a file chooser.");

        jLabel13.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel13.setText("Remote Folder To Pull");

        jLabel14.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel14.setText("Local Folder To Deposit");
        // Clicking this label opens a folder chooser that fills the download local folder field.
        jLabel14.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel14MouseClicked(evt);
            }
        });

        // As with the upload remote folder, the trailing slash is neither checked nor added.
        txtDownloadRemoteRoot.setToolTipText("Folder under the practices/### to send or recv data. Needs a / at the end.");

        jLabel16.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel16.setText("HTTPS Proxy");

        jLabel17.setFont(new Font("Arial", 0, 10)); // NOI18N
        jLabel17.setText("Files Extensions ");
        jLabel17.setToolTipText("Comma Seperated List Of Files We care about, if empty then all");

        txtUploadExtensions.setToolTipText("comma seperated list of file extensions we care about...");

        // The model starts with the first item, FTP, selected. A new file saved without touching
        // the list therefore gets METHOD=FTP. FTPSBaseClass.factory treats HTTPS and NEO specially
        // and any other non-empty METHOD, FTP included, as FTPS.
        txtMode.setModel(new DefaultComboBoxModel<String>(new String[]{"FTP", "HTTPS", "NEO"}));

        // With GroupLayout, each component placed here must appear in both the horizontal and the
        // vertical group.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Columns are built from fixed gaps. For example, the 128-pixel lead puts the mode list
        // and the host field under the label column, and the host and port fields are held at 222
        // and 51 pixels wide.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton1)
                        .addGap(10, 10, 10))
                .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jLabel1)
                                                .addComponent(jLabel2)
                                                .addComponent(jLabel16)
                                                .addComponent(jLabel9)
                                                .addComponent(jLabel10)
                                                .addComponent(jLabel13)
                                                .addComponent(jLabel14))
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(txtDownloadLocalRoot)
                                                .addComponent(txtDownloadRemoteRoot)
                                                .addComponent(txtURL)))
                                .addComponent(jLabel12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabel17)
                                        .addGap(40, 40, 40)
                                        .addComponent(txtUploadExtensions)))
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(jLabel3)
                                        .addGap(71, 71, 71)
                                        .addComponent(txtUser))
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(146, 146, 146)
                                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                                .addComponent(chkTimestamp)
                                                                .addComponent(chkOneTime)))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGap(128, 128, 128)
                                                        .addComponent(txtHost, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                        .addComponent(txtPort, GroupLayout.PREFERRED_SIZE, 51, GroupLayout.PREFERRED_SIZE)))
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(128, 128, 128)
                                        .addComponent(txtMode, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel4)
                        .addGap(75, 75, 75)
                        .addComponent(txtPass)
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(jLabel8)
                                .addComponent(jLabel11))
                        .addGap(12, 12, 12)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(chkDebug)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(txtMonitorDelay))
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addComponent(txtUploadLocalRoot)
                        .addContainerGap())
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel7)
                        .addGap(6, 6, 6)
                        .addComponent(txtUploadRemoteRoot)
                        .addContainerGap())
        );
        // Top to bottom: mode, host and port, proxy, user, password, delay, debug, the upload
        // header and fields, extensions, a stretchable gap, the two one-shot boxes, the download
        // header and fields, then Save. The stretchable gap takes any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(14, 14, 14)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jLabel1)
                                .addComponent(txtMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(txtHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel2)
                                .addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel16)
                                .addComponent(txtURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel3)
                                .addComponent(txtUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel4)
                                .addComponent(txtPass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel8)
                                .addComponent(txtMonitorDelay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(chkDebug)
                                .addComponent(jLabel11))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jLabel5)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel6)
                                .addComponent(txtUploadLocalRoot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel7)
                                .addComponent(txtUploadRemoteRoot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jLabel17)
                                .addComponent(txtUploadExtensions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(chkOneTime)
                                .addComponent(jLabel9))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(chkTimestamp)
                                .addComponent(jLabel10))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jLabel12)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(txtDownloadRemoteRoot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel13))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jLabel14)
                                .addComponent(txtDownloadLocalRoot, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jButton1)
                        .addContainerGap())
        );

        // Sets the name that assistive technology reads for the extensions label.
        jLabel17.getAccessibleContext().setAccessibleName("Files Extensions ");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Writes the UI values back to the config file, empty values remove the
     * key.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Reads every mapped widget back into data. The order of keys does not matter, because
        // each key is handled on its own and store sorts nothing.
        for (String key : mappings.keySet()) {
            JComponent comp = mappings.get(key);
            String value = "";
            if (comp instanceof JCheckBox) {
                // An unticked box gives "" rather than "N", so its key is removed. For DEBUG,
                // factory then falls back to its default "N", which leaves debug off.
                value = ((JCheckBox) comp).isSelected() ? "Y" : "";
            } else if (comp instanceof JTextField) {
                // Text is taken untrimmed, so a field holding only spaces counts as a value and is
                // written.
                value = ((JTextField) comp).getText();
            } else if (comp instanceof JComboBox) {
                // The list is not editable and holds three names, so the value is always FTP,
                // HTTPS or NEO.
                value = ((JComboBox) comp).getSelectedItem().toString();
            } else {
                System.out.println("Unmapped type " + comp);
            }
            // Three cases. A key present with an empty value is removed. Any non-empty value is
            // set. A key absent with an empty value stays absent. For example, clearing PORT=21
            // deletes PORT, while typing 21 into an empty port field adds PORT=21.
            if (data.containsKey(key)) {
                if ("".equals(value)) {
                    data.remove(key);
                } else {
                    data.setProperty(key, value);
                }
            } else if (!"".equals(value)) {
                data.setProperty(key, value);
            }
        }
        // data has already been changed in memory before this write, so if the write fails the
        // caller's Properties still holds the edits. try-with-resources closes the writer on both
        // paths.
        try (FileWriter writer = new FileWriter(inbound)) {
            // store writes the "Written by UI" comment and a date comment, then one escaped
            // key=value line per entry, unmapped keys included.
            data.store(writer, "Written by UI");
        } catch (Exception ex) {
            // Renders the full stack trace into a string so it can be shown in the dialog.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // The title is "null file?" when Save runs before init has set inbound. In that case
            // the FileWriter constructor throws and the error lands here.
            String filename = inbound == null ? "null file?" : inbound.getAbsolutePath();
            String error = sw.toString();
            // Caps the dialog text at 500 characters. A 1,800-character trace shows only its first
            // 500.
            if (error.length() > 500) {
                error = error.substring(0, 500);
            }
            // The dialog is modal and tied to this panel. The failure is shown only here, not
            // logged.
            JOptionPane.showMessageDialog(this, error, filename, JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Folders only. Cancel leaves the field as it was.
     */
    private void jLabel6MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jLabel6MouseClicked
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // getAbsolutePath gives a folder path without a trailing separator, as the tooltip
            // asks, except for a drive root such as C:\.
            txtUploadLocalRoot.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_jLabel6MouseClicked

    /**
     * Same chooser as the upload one, but it fills the download local folder field.
     */
    private void jLabel14MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jLabel14MouseClicked
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // As with the upload chooser, the absolute path has no trailing separator except at a
            // drive root.
            txtDownloadLocalRoot.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_jLabel14MouseClicked


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chkDebug;
    private JCheckBox chkOneTime;
    private JCheckBox chkTimestamp;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JTextField txtUploadRemoteRoot;
    private JTextField txtUploadExtensions;
    private JTextField txtDownloadLocalRoot;
    private JTextField txtDownloadRemoteRoot;
    private JTextField txtHost;
    /**
     * Declared without a type argument, so the casts in init and save work with raw JComboBox.
     */
    private JComboBox txtMode;
    private JTextField txtMonitorDelay;
    private JPasswordField txtPass;
    private JTextField txtPort;
    private JTextField txtURL;
    private JTextField txtUploadLocalRoot;
    private JTextField txtUser;
    // End of variables declaration//GEN-END:variables
}
