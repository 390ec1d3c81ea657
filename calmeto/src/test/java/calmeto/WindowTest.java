/*
 * Drives the Swing window in a real display: the tab per settings file that Main opens, the
 * settings editor and its save, and the start/stop toggle with its status strip and 50-line log.
 * Private widgets are reached by field name through reflection. After each test every toggle is
 * deselected and the shared static frame is disposed and cleared, so the next test starts from a
 * fresh window.
 */
package calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window, run under a display (Xvfb in the README's test command).
 */
public class WindowTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final List<HolderPanel> panels = new ArrayList<HolderPanel>();

    /**
     * Without a display the test is skipped, not failed.
     */
    @Before
    public void needsADisplay() {
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void closeWindow() {
        for (HolderPanel panel : panels) {
            ((JToggleButton) field(panel, "jToggleButton1")).setSelected(false);
        }
        // Clearing the static frame makes the next addUIPane create a new window instead of adding
        // tabs to the closed one.
        if (MainUIFrame.frame != null) {
            MainUIFrame.frame.dispose();
            MainUIFrame.frame = null;
        }
    }

    /**
     * getDeclaredField looks only at the owner's own runtime class, so the field must be declared
     * there, not inherited; a missing name fails the test with an AssertionError.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    HolderPanel open(String settings) throws Exception {
        HolderPanel panel = new HolderPanel();
        panels.add(panel);
        // The panel reads its settings from a fresh temporary file, so tests never share one.
        panel.init(Fixture.write(temp.newFile(), settings));
        return panel;
    }

    @Test
    public void mainOpensATabPerSettingsFileAndCreatesAMissingOne() throws Exception {
        // Main reads the folder it runs in: the test's working directory
        File settings = new File("settings.ini").getAbsoluteFile();
        File settings1 = new File("settings1.ini").getAbsoluteFile();
        Fixture.write(settings, "MONITOR_DELAY=1\n");
        Fixture.write(settings1, "MONITOR_DELAY=1\n");
        Main.main(new String[0]);
        JTabbedPane tabs = MainUIFrame.frame.tabs;
        assertTrue(MainUIFrame.frame.isShowing());
        assertEquals(2, tabs.getTabCount());
        assertEquals("settings.ini", tabs.getTitleAt(0));
        assertEquals("settings1.ini", tabs.getTitleAt(1));
        // The window is closed first, so the second Main run builds a new one whose tab count can
        // be checked alone.
        closeWindow();
        settings.delete();
        settings1.delete();
        // With no settings file present, Main creates settings.ini and opens a single tab for it.
        Main.main(new String[0]);
        assertTrue(settings.exists());
        assertEquals(1, MainUIFrame.frame.tabs.getTabCount());
        assertEquals("settings.ini", MainUIFrame.frame.tabs.getTitleAt(0));
        settings.delete();
    }

    @Test
    public void theEditorShowsAndSavesTheSettings() throws Exception {
        HolderPanel panel = open("METHOD=NEO\nDEBUG=Y\nSERVER=files.example\nUSERNAME=bob\nMONITOR_DELAY=1\nKEEP_ME=yes\n");
        ConfigPanel cfg = panel.cfg;
        JTextField host = field(cfg, "txtHost");
        // The editor shows the file's values: mode NEO, debug on, the timestamp box off and the
        // host.
        assertEquals("NEO", ((JComboBox<?>) field(cfg, "txtMode")).getSelectedItem());
        assertTrue(((JCheckBox) field(cfg, "chkDebug")).isSelected());
        assertFalse(((JCheckBox) field(cfg, "chkTimestamp")).isSelected());
        assertEquals("files.example", host.getText());
        ((JToggleButton) field(panel, "jToggleButton1")).doClick();
        host.setText("other.example");
        ((JTextField) field(cfg, "txtUser")).setText("");
        ((JButton) field(cfg, "jButton1")).doClick();
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(panel.settingsFile)) {
            saved.load(in);
        }
        // The save writes the edited host, drops the emptied USERNAME, and keeps the unknown
        // KEEP_ME key along with the untouched values.
        assertEquals("other.example", saved.getProperty("SERVER"));
        assertEquals(null, saved.getProperty("USERNAME"));
        assertEquals("yes", saved.getProperty("KEEP_ME"));
        assertEquals("Y", saved.getProperty("DEBUG"));
        assertEquals("NEO", saved.getProperty("METHOD"));
    }

    @Test
    public void theToggleStopsAndStartsTheWorkers() throws Exception {
        HolderPanel panel = open("METHOD=FTP\nMONITOR_DELAY=1\n");
        JToggleButton toggle = field(panel, "jToggleButton1");
        JPanel strip = field(panel, "pnlStatus");
        JTextField host = field(panel.cfg, "txtHost");
        // The status strip shows one label per running worker, the class name after a leading dot.
        Fixture.waitFor("two status labels", () -> labels(strip).equals(Set.of(".CalmeTo", ".FTPSDownloader")));
        assertFalse(host.isEnabled());
        List<FTPSBaseClass> first = new ArrayList<FTPSBaseClass>(panel.execs);

        toggle.doClick();
        assertTrue(host.isEnabled());
        Fixture.waitFor("the workers ended", () -> strip.getComponentCount() == 0
                && first.stream().noneMatch(Thread::isAlive));

        ((JComboBox<?>) field(panel.cfg, "txtMode")).setSelectedItem("NEO");
        ((JButton) field(panel.cfg, "jButton1")).doClick();
        // Restarting after the mode was saved as NEO brings up the NEO worker pair and switches to
        // the second tab.
        toggle.doClick();
        assertFalse(host.isEnabled());
        assertEquals(1, ((JTabbedPane) field(panel, "jTabbedSwitcher")).getSelectedIndex());
        Fixture.waitFor("new workers", () -> labels(strip).equals(Set.of(".NeonHTTPSUploader", ".NeonHTTPSDownloader")));

        toggle.doClick();
        Fixture.waitFor("the workers ended", () -> strip.getComponentCount() == 0);
        JTextArea log = field(panel, "log");
        for (int i = 0; i < 60; i++) {
            panel.log("entry " + i);
        }
        // Sixty entries leave 50 lines, newest first, so the top line is entry 59.
        assertTrue(log.getText().split("\n")[0].endsWith(" : entry 59"));
        assertEquals(50, log.getText().split("\n").length);
    }

    @Test
    public void startAfterAFatalStopStartsNewWorkers() throws Exception {
        // A free port with nothing listening makes every download round fail.
        HolderPanel panel = open("METHOD=FTP\nMONITOR_DELAY=1\nSERVER=127.0.0.1\nPORT=" + Fixture.freePort()
                + "\nREMOTE_DOWNLOAD_REMOTE_ROOT=/out\nREMOTE_DOWNLOAD_LOCAL_DOWNLOAD=" + temp.newFolder() + "\n");
        JToggleButton toggle = field(panel, "jToggleButton1");
        List<FTPSBaseClass> first = new ArrayList<FTPSBaseClass>(panel.execs);
        // Two failed rounds end the downloader, which stops both workers and releases the toggle.
        Fixture.waitFor("the downloader's two failed rounds ended both workers", () -> !toggle.isSelected()
                && first.stream().noneMatch(Thread::isAlive));
        toggle.doClick();
        assertEquals("Stop!", toggle.getText());
        assertEquals(2, panel.execs.size());
        // The restart creates two new workers, none of them reused, and each one has been started.
        assertTrue(panel.execs.stream().noneMatch(first::contains));
        assertTrue(panel.execs.stream().noneMatch(exec -> exec.getState() == Thread.State.NEW));
    }

    static Set<String> labels(JPanel strip) {
        Set<String> names = new HashSet<String>();
        for (Component label : strip.getComponents()) {
            // The cast assumes the strip holds only labels.
            names.add(((JLabel) label).getText());
        }
        return names;
    }
}
