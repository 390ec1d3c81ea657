package calmeto;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The program's window: one tab per settings file, titled by its panel. Closing it ends the
 * program.
 */
public class MainUIFrame extends JFrame {

    static MainUIFrame frame = null;
    JTabbedPane tabs = new JTabbedPane();

    public MainUIFrame() {
        super("CalmeTo");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        add(tabs);
    }

    /**
     * Adds the pane as a tab, creating the window on the first call, and shows the window.
     */
    public static void addUIPane(JPanel pane) {
        if (frame == null) {
            frame = new MainUIFrame();
        }
        frame.tabs.addTab(pane.toString(), pane);
        frame.pack();
        frame.setVisible(true);
    }
}
