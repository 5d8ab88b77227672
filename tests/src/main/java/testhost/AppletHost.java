package testhost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does a browser's part for one applet under test. Width, height and parameters come from the
 * part's own src/main/web/&lt;Applet&gt;.jnlp; document and code base are that folder. The applet
 * sits in a shown Frame and gets init() and start(); close() gives stop() and destroy().
 */
public final class AppletHost implements AppletStub, AppletContext, AutoCloseable {
    /** Seconds ahead that must be clear of the licence notice before a test acts. */
    private static final int LEAD = 30;

    public final Applet applet;
    public final Frame frame = new Frame();
    public final int width, height;
    public final Map<String, String> params = new HashMap<String, String>();
    /** Every showDocument URL, in order. */
    public final List<String> documents = Collections.synchronizedList(new ArrayList<String>());
    /** Every showStatus text, in order. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    /** The URL of every clip played, in order. */
    public final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    /** Every loop() and stop() of a clip, as "loop URL" or "stop URL", in order. */
    public final List<String> loops = Collections.synchronizedList(new ArrayList<String>());
    private final URL base;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();

    /**
     * Opens the applet once the licence notice (the first noticeSeconds seconds of every
     * everyMinutes-th minute) is at least LEAD seconds away. overrides: name, value pairs that
     * replace the JNLP's parameters.
     */
    public static AppletHost open(Class<? extends Applet> type, int everyMinutes, int noticeSeconds,
                                  String... overrides) throws Exception {
        waitOutNotice(everyMinutes, noticeSeconds);
        return new AppletHost(type, overrides);
    }

    private AppletHost(Class<? extends Applet> type, String[] overrides) throws Exception {
        File web = new File("src/main/web");
        base = web.getAbsoluteFile().toURI().toURL();
        Element desc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(web, type.getName() + ".jnlp")).getElementsByTagName("applet-desc").item(0);
        width = Integer.parseInt(desc.getAttribute("width"));
        height = Integer.parseInt(desc.getAttribute("height"));
        NodeList list = desc.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            params.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        for (int i = 0; i + 1 < overrides.length; i += 2)
            params.put(overrides[i], overrides[i + 1]);

        applet = type.newInstance();
        applet.setStub(this);
        frame.setLayout(null);
        frame.add(applet);
        frame.addNotify();
        Insets in = frame.getInsets();
        frame.setSize(width + in.left + in.right, height + in.top + in.bottom);
        applet.setBounds(in.left, in.top, width, height);
        frame.setVisible(true);
        applet.init();
        applet.validate();
        applet.start();
    }

    private static void waitOutNotice(int everyMinutes, int noticeSeconds) throws InterruptedException {
        for (int k = 0; k <= LEAD; k++) {
            Date d = new Date(System.currentTimeMillis() + k * 1000L);
            if (d.getMinutes() % everyMinutes == 0 && d.getSeconds() <= noticeSeconds) {
                Thread.sleep(1000);
                k = -1;
            }
        }
    }

    /** Hands the applet a 1.0 event through its own handleEvent, as the AWT does. */
    public boolean send(int id, int x, int y, int key) {
        Event e = new Event(applet, System.currentTimeMillis(), id, x, y, key, 0);
        return applet.handleEvent(e);
    }

    /** Moves to (x, y), then presses and releases there. */
    public void click(int x, int y) {
        send(Event.MOUSE_MOVE, x, y, 0);
        send(Event.MOUSE_DOWN, x, y, 0);
        send(Event.MOUSE_UP, x, y, 0);
    }

    /**
     * What the applet's paint draws now, painted on the event thread, where the AWT's own paints
     * run, so that the two never draw into the applet's buffer at once.
     */
    public BufferedImage draw() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        onEventThread(() -> applet.paint(image.getGraphics()));
        return image;
    }

    private static void onEventThread(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(task);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What paint draws, drawn again until two draws agree (at most ten times): the applet's own
     * thread may be drawing into the same buffer at the time.
     */
    public BufferedImage still() {
        BufferedImage image = draw();
        for (int i = 0; i < 10; i++) {
            BufferedImage next = draw();
            if (Arrays.equals(rgb(image), rgb(next)))
                return next;
            image = next;
        }
        return image;
    }

    private static int[] rgb(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** How many pixels of colour rgb (0xRRGGBB) the still() image has in [x0, x1) x [y0, y1). */
    public int pixels(int rgb, int x0, int y0, int x1, int y1) {
        BufferedImage image = still();
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    n++;
        return n;
    }

    /** Polls until the condition holds; fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + ms + " ms");
            Thread.sleep(20);
        }
    }

    /** A field of the applet (or of any object), private ones included. */
    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) get(applet, name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            return (T) field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(String name, Object value) {
        set(applet, name, value);
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new IllegalArgumentException("no field " + name);
    }

    /**
     * Hides the applet, as a page that is left does, then stop() and destroy(). The applet's own
     * threads are first asked to end by clearing the fields that hold them, which their loops test:
     * a Thread.stop() in the middle of drawing can leave the AWT locked for every later test. A
     * thread that goes on is put back for stop() to end as before.
     */
    public void close() {
        frame.dispose();
        for (Class<?> c = applet.getClass(); c != Applet.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getType() == Thread.class && (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
                    try {
                        f.setAccessible(true);
                        Thread t = (Thread) f.get(applet);
                        if (t == null)
                            continue;
                        f.set(applet, null);
                        t.join(1000);
                        if (t.isAlive())
                            f.set(applet, t);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
        applet.stop();
        applet.destroy();
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int w, int h) {
        applet.setSize(w, h);
    }

    // AppletContext

    public AudioClip getAudioClip(final URL url) {
        return new AudioClip() {
            public void play() {
                played.add(url.toString());
            }

            public void loop() {
                loops.add("loop " + url);
            }

            public void stop() {
                loops.add("stop " + url);
            }
        };
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        documents.add(url.toString());
    }

    public void showDocument(URL url, String target) {
        documents.add(url.toString());
    }

    public void showStatus(String status) {
        statuses.add(status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
