/*
 * Swing panel that hosts the workers of one settings file, with a settings tab holding a
 * ConfigPanel editor, an event log tab, a Start/Stop toggle and a strip of per-item status labels.
 * init loads the properties, installs the editor, registers the panel with MainUIFrame and then
 * runs the start handler. The handler asks FTPSBaseClass.factory to register workers through
 * addThreads and starts each one. Workers report back through log, debug, fatal and heartbeat, and
 * they stop by polling shouldStop, which checks both the toggle and whether they are still in
 * execs. The one Properties object is shared by the editor, the factory and getCurrentSettings.
 */
package calmeto;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class HolderPanel extends javax.swing.JPanel implements UserInterface {

    
    /**
     * Creates new form HolderPanel
     */
    public HolderPanel() {
        initComponents();
    }

    /**
     * Set by init; before that toString returns a fixed title, and afterwards it returns the
     * file's name.
     */
    File settingsFile=null;
    
    @Override
    public String toString()
    {
        return settingsFile==null?"Holder Panel":settingsFile.getName();
    }
    
    
    /**
     * Loaded from the settings file; this same object is handed to the editor and the factory, and
     * getCurrentSettings returns it.
     */
    Properties data = new Properties();
    
    /**
     * Workers of the current run; it is emptied on every start and on every stop, which makes
     * earlier workers find shouldStop true.
     */
    LinkedList<FTPSBaseClass> execs=new LinkedList<FTPSBaseClass>();
    ConfigPanel cfg=new ConfigPanel();
    /**
     * One status label per heartbeat key; a label stays here after its item ends so a later
     * heartbeat can reuse it.
     */
    HashMap<String,JLabel> statuses=new HashMap<String,JLabel>();
    
    @Override
    public void init(File settings)
    {
        // If loading fails, fatal logs the trace and deselects the toggle, and the start handler
        // is never reached.
        try
        {
            this.settingsFile=settings;
            System.out.println("Starting : "+settings.getAbsolutePath());
            try(FileInputStream in=new FileInputStream(settings))
            {
                data.load(in);
            }
            cfg.init(settingsFile,data);
            // The editor goes into the settings tab's scroll pane only after cfg.init has received
            // the file and the loaded values.
            this.jScrollSettings.getViewport().add(cfg);
            MainUIFrame.addUIPane(this);
            // The toggle is selected from construction, so this null-event call takes the start
            // branch and launches the workers at once.
            this.cmdStartPerformed(null);
        }
        catch(Exception ex)
        {
           fatal(ex);
        }    
    }
    
    @Override
    public void addThreads(FTPSBaseClass exec)
    {
        // Called by FTPSBaseClass.factory during a start; a worker counts as current only while it
        // is in this list.
        execs.add(exec);
    }
    
    
    
    @Override
    public boolean canStart()
    {
        // The toggle's selected state serves as the run flag.
        return this.jToggleButton1.isSelected();
    }
    
    @Override
    public boolean shouldStop()
    {
        // A worker that Stop forgot ends too, even if Start was pressed again before it looked.
        return !this.jToggleButton1.isSelected() || !execs.contains(Thread.currentThread());
    }
    
    @Override
    public void debug(String desc) {
        // debug and log write to the same log area with no level filtering.
        addStringToLog(desc);
       
    }
    @Override
    public void log(String desc) {
        addStringToLog(desc);
    }

    @Override
    public void fatal(String desc) {
       
        // Deselecting from code does not fire the action listener, so cmdStartPerformed does not
        // run: execs keeps its workers and the editor stays locked, while the workers stop once
        // shouldStop sees the cleared toggle.
        addStringToLog(desc);
        jToggleButton1.setSelected(false);
    }

    @Override
    public void heartbeat(String item, String message) {
        // Keeps the text from the first dot onward, dot included, when that dot is not at index 0:
        // "job.part" becomes ".part", while "job" and ".part" stay whole.
        if(item.indexOf(".")>0)
        {
            item=item.substring(item.indexOf("."));
        }
        // Each key's label is built once, green with a black border, and reused afterwards.
        if(!statuses.containsKey(item))
        {
            JLabel status=new JLabel(item);
            status.setFont(new Font("Arial",Font.PLAIN,10));
            status.setOpaque(true);
            status.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            status.setText(item);
            status.setBackground(Color.green);
            status.setPreferredSize(new Dimension(100,12));
            statuses.put(item, status);
        }
        JLabel status=statuses.get(item);
        // "Ended" hides the label but keeps it in statuses; any other message shows it again if it
        // was hidden.
        if(message.equals("Ended"))
        {
            pnlStatus.remove(status);
            pnlStatus.revalidate();
            pnlStatus.repaint();
        }
        else
        {
            // Checking the panel's children keeps the same label from being added twice.
            if(!Arrays.asList(pnlStatus.getComponents()).contains(status))
            {
                pnlStatus.add(status);
                pnlStatus.revalidate();
                pnlStatus.repaint();
            }
        }
        // The tooltip shows only the latest message and its time.
        status.setToolTipText(new Date()+" : "+message);
    }
    
    @Override
    public void fatal(Exception ex1) {
        // Puts the full stack trace into the log, then deselects the toggle just as fatal(String)
        // does.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex1.printStackTrace(pw);
        addStringToLog(sw.toString());
        jToggleButton1.setSelected(false);
    }
    
    /**
     * The newest entry goes to the top of the text area, prefixed with the current date.
     */
    private void addStringToLog(String desc)
    {
        String source="";
        try
        {
            // Throws on purpose to get a stack trace: frame 0 is this method, 1 is log, debug or
            // fatal, and 2 is their caller, whose class and line become source; a shorter trace
            // leaves source empty.
            int i=0/0;
        }
        catch(Exception ex)
        {
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            try
            {
                StackTraceElement up2=ex.getStackTrace()[2];

                source=up2.getClassName()+":"+up2.getLineNumber();
            }
            catch(Exception e) { }

        }
        
        try
        {
            // When the line count passes 50, only the line at index 50 is removed, one line per
            // call, so an entry of several lines, such as a stack trace, can leave more than 50.
            int limit=50;
            String insert=new Date()+" : "+desc+"\n";
            this.log.getDocument().insertString(0,insert,null);
            if(this.log.getLineCount()>limit)
            {
                int start = this.log.getLineStartOffset(limit);
                int end = this.log.getLineEndOffset(limit);
                this.log.replaceRange("", start, end);
            }
            // Puts the caret at offset 0, where the newest entry sits.
            this.log.setSelectionStart(0);
            this.log.setSelectionEnd(0);
        }
        catch(Exception ex)
        {
            // Failures here only go to the console, so the caller never sees them.
            ex.printStackTrace();
        }
    }
    
    @Override
    public Properties getCurrentSettings() {
        // Returns the live field rather than a copy, so any change made through it reaches every
        // holder of data.
        return data;
    }
    
    /**
     * Launches one panel on a fixed settings file by calling init directly.
     */
    public static void main(String Args[])
    {
        HolderPanel cp=new HolderPanel();
        cp.init(new File("d:/ball/temp.txt"));
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedSwitcher = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jScrollSettings = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        log = new javax.swing.JTextArea();
        pnlTop = new javax.swing.JPanel();
        jToggleButton1 = new javax.swing.JToggleButton();
        pnlStatus = new javax.swing.JPanel();

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollSettings, javax.swing.GroupLayout.DEFAULT_SIZE, 587, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollSettings, javax.swing.GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Tab order matters: Settings is index 0 and Event Log is index 1, which the start handler
        // selects.
        jTabbedSwitcher.addTab("Settings And Configuration", jPanel1);

        log.setEditable(false);
        log.setColumns(20);
        log.setLineWrap(true);
        log.setRows(5);
        log.setToolTipText("");
        log.setWrapStyleWord(true);
        jScrollPane2.setViewportView(log);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 587, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 472, Short.MAX_VALUE)
                .addContainerGap())
        );

        jTabbedSwitcher.addTab("Event Log", jPanel2);

        pnlTop.setPreferredSize(new java.awt.Dimension(0, 50));

        jToggleButton1.setBackground(new java.awt.Color(204, 255, 204));
        jToggleButton1.setFont(new java.awt.Font("Arial", 0, 24)); // NOI18N
        // The toggle starts selected although its text reads Start; init's first call to the
        // handler relies on this to start the workers.
        jToggleButton1.setSelected(true);
        jToggleButton1.setText("Start");
        jToggleButton1.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0), 1, true));
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdStartPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlTopLayout = new javax.swing.GroupLayout(pnlTop);
        pnlTop.setLayout(pnlTopLayout);
        pnlTopLayout.setHorizontalGroup(
            pnlTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlTopLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jToggleButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pnlStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlTopLayout.setVerticalGroup(
            pnlTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlTopLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jToggleButton1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(17, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedSwitcher)
                    .addComponent(pnlTop, javax.swing.GroupLayout.DEFAULT_SIZE, 612, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlTop, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedSwitcher)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs from the toggle after its state has already flipped, and from init with a null event.
     * When selected, it locks the editor, forgets the earlier workers, lets the factory register
     * new ones and starts each one. When deselected, it unlocks the editor and forgets the workers;
     * they are not interrupted and must end by polling shouldStop.
     */
    private void cmdStartPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdStartPerformed
        if(canStart())
        {
            // Index 1 is the Event Log tab, so the run's messages are in view.
            this.jTabbedSwitcher.setSelectedIndex(1);
            // The editor stays disabled while the workers run.
            this.cfg.setEnabled(false);
            // A fatal stop leaves the ended workers here, and an ended thread can't start again.
            execs.clear();
            // The factory reads data and calls addThreads for each worker it makes, which refills
            // execs.
            FTPSBaseClass.factory(data,this);
            for(FTPSBaseClass exec:execs)
            {
                // A running thread can't be started again. fatal reports it and also deselects the
                // toggle, so the workers started in this pass will find shouldStop true.
                if(!exec.isAlive())
                {
                    exec.start();
                }
                else
                {
                    fatal(exec.getClass().getName()+" failed to start. ");
                }
            }
            jToggleButton1.setText("Stop!");
            log("All Started.");
        }
        else
        {
            cfg.setEnabled(true);
            jToggleButton1.setText("Start");
            this.log("Stop Requested.");
            execs.clear();
        }
    }//GEN-LAST:event_cmdStartPerformed


    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollSettings;
    private javax.swing.JTabbedPane jTabbedSwitcher;
    /**
     * Doubles as the run flag that canStart and shouldStop read.
     */
    private javax.swing.JToggleButton jToggleButton1;
    private javax.swing.JTextArea log;
    /**
     * Holds the heartbeat labels.
     */
    private javax.swing.JPanel pnlStatus;
    private javax.swing.JPanel pnlTop;
    // End of variables declaration//GEN-END:variables
}
