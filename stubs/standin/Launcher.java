/*
 * Stand-in for the IDE's part (the host IDE cannot be had here): reads META-INF/plugin.xml from
 * the classpath and makes what it registers - notification groups, tool windows, status-bar
 * widgets, application configurables and actions. load() does that without a window (the tests use
 * it); main() shows it all in one window: the tool window in the middle, the status bar with the
 * widgets at the bottom, notifications at the top with a button per action, and a menu with the
 * settings pages and the actions.
 */
package standin;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Launcher {
    /**
     * isDisposed always returns false for this project, unlike a project in the IDE, which reports
     * true once it has been closed.
     */
    public final Project project = () -> false;
    public final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();
    public final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();
    public final List<Configurable> configurables = new ArrayList<>();
    public final List<AnAction> actions = new ArrayList<>();

    /** Makes what META-INF/plugin.xml registers; the widgets are installed on statusBar. */
    public static Launcher load(StatusBar statusBar) throws Exception {
        Launcher host = new Launcher();
        Document xml;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
            if (in == null) throw new IllegalStateException("META-INF/plugin.xml is not on the classpath");
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        for (Element e : elements(xml, "notificationGroup")) {
            NotificationGroupManager.getInstance().register(e.getAttribute("id"));
        }
        for (Element e : elements(xml, "toolWindow")) {
            ToolWindowFactory factory = make(e.getAttribute("factoryClass"));
            String id = e.getAttribute("id");
            host.toolWindows.put(id, ToolWindowManager.getInstance(host.project).register(id, factory));
        }
        for (Element e : elements(xml, "applicationConfigurable")) {
            Configurable page = make(e.getAttribute("instance"));
            ShowSettingsUtil.getInstance().register(page);
            host.configurables.add(page);
        }
        for (Element e : elements(xml, "action")) {
            host.actions.add(make(e.getAttribute("class")));
        }
        for (Element e : elements(xml, "statusBarWidgetFactory")) {
            StatusBarWidgetFactory factory = make(e.getAttribute("implementation"));
            if (!factory.isAvailable(host.project) || !factory.canBeEnabledOn(statusBar)) continue;
            StatusBarWidget widget = factory.createWidget(host.project);
            host.widgets.put(widget.ID(), widget);
            widget.install(statusBar);
        }
        return host;
    }

    private static List<Element> elements(Document xml, String tag) {
        NodeList nodes = xml.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) out.add((Element) nodes.item(i));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T make(String className) throws ReflectiveOperationException {
        return (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // ---- the window ----

    public static void main(String[] args) throws Exception {
        JFrame frame = new JFrame("AI Usage Meter - IDE stand-in");
        JPanel center = new JPanel(new BorderLayout());
        center.add(new JLabel("Click the status-bar readout to open the tool window.", SwingConstants.CENTER));
        JPanel notes = new JPanel();
        notes.setLayout(new BoxLayout(notes, BoxLayout.Y_AXIS));
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 2));
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, java.awt.Color.LIGHT_GRAY));
        Map<String, Runnable> redraw = new ConcurrentHashMap<>();
        StatusBar statusBar = id -> {
            Runnable r = redraw.get(id);
            if (r != null) SwingUtilities.invokeLater(r);
        };

        Notification.shown = n -> SwingUtilities.invokeLater(() -> addNotification(notes, n));
        ShowSettingsUtil.getInstance().dialog = page -> openSettings(frame, page);

        Launcher host = load(statusBar);
        for (StatusBarWidget w : host.widgets.values()) {
            JLabel label = new JLabel();
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    var click = w.getPresentation().getClickConsumer();
                    if (click != null) click.consume(e);
                }
            });
            redraw.put(w.ID(), () -> show(w, label));
            bar.add(label);
            statusBar.updateWidget(w.ID());
        }
        for (ToolWindow tw : host.toolWindows.values()) {
            tw.onShow = t -> SwingUtilities.invokeLater(() -> {
                center.removeAll();
                for (Content c : t.getContentManager().getContents()) center.add(c.getComponent(), BorderLayout.CENTER);
                center.revalidate();
                center.repaint();
            });
        }

        JMenuBar menus = new JMenuBar();
        JMenu file = new JMenu("File");
        for (Configurable page : host.configurables) {
            file.add(item("Settings: " + page.getDisplayName() + "...", () -> openSettings(frame, page)));
        }
        menus.add(file);
        JMenu tools = new JMenu("Tools");
        // Each action gets an empty AnActionEvent here, unlike the platform, whose event carries
        // the data context and the presentation of the place the action was invoked from.
        for (AnAction a : host.actions) tools.add(item(a.getTemplateText(), () -> a.actionPerformed(new AnActionEvent())));
        menus.add(tools);

        frame.setJMenuBar(menus);
        frame.add(notes, BorderLayout.NORTH);
        frame.add(center, BorderLayout.CENTER);
        frame.add(bar, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                host.widgets.values().forEach(Disposer::dispose);
                for (ToolWindow tw : host.toolWindows.values()) {
                    for (Content c : tw.getContentManager().getContents()) {
                        if (c.getDisposer() != null) Disposer.dispose(c.getDisposer());
                    }
                }
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1100, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static void show(StatusBarWidget widget, JLabel label) {
        if (widget.getPresentation() instanceof StatusBarWidget.TextPresentation text) {
            label.setText(text.getText());
        }
        label.setToolTipText(widget.getPresentation().getTooltipText());
    }

    private static JMenuItem item(String text, Runnable run) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> run.run());
        return item;
    }

    private static void addNotification(JPanel notes, Notification n) {
        JPanel box = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        box.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY));
        box.add(new JLabel("<html><b>" + n.getTitle() + "</b> (" + n.getType() + ")<br>" + n.getContent() + "</html>"));
        Runnable close = () -> {
            notes.remove(box);
            notes.revalidate();
            notes.repaint();
        };
        for (NotificationAction a : n.getActions()) {
            JButton b = new JButton(a.getText());
            b.addActionListener(e -> {
                a.actionPerformed(n);
                if (n.isExpired()) close.run();
            });
            box.add(b);
        }
        JButton x = new JButton("Close");
        x.addActionListener(e -> close.run());
        box.add(x);
        notes.add(box);
        notes.revalidate();
        notes.repaint();
    }

    /** A settings dialog: OK and Apply apply a modified page, Cancel resets it. */
    private static void openSettings(JFrame owner, Configurable page) {
        JDialog dialog = new JDialog(owner, "Settings: " + page.getDisplayName(), true);
        dialog.add(page.createComponent(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        JButton apply = new JButton("Apply");
        ok.addActionListener(e -> {
            if (page.isModified()) page.apply();
            dialog.dispose();
        });
        cancel.addActionListener(e -> {
            page.reset();
            dialog.dispose();
        });
        apply.addActionListener(e -> {
            if (page.isModified()) page.apply();
        });
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(apply);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        page.disposeUIResources();
    }
}
