// Stand-in for a browser's applet host, which no registry serves for this JDK: a Frame holding a
// new MahJongg, whose AppletStub and AppletContext give the codebase URL and load images with the
// AWT toolkit. main starts the codebase server stand-in on a folder and port (by default codebase/
// and 8080) and points the host at it.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletHost extends Frame implements AppletStub, AppletContext {
    final MahJongg applet = new MahJongg();
    final URL codeBase;

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "codebase");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new AppletHost(new CodebaseServer(folder, port).codeBase);
    }

    /** pack() makes the frame displayable first: MahCanvas.init needs that to create its image. */
    public AppletHost(URL codeBase) {
        super("MahJongg");
        this.codeBase = codeBase;
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(720, 524));
        add(applet);
        pack();
        applet.init();
        applet.start();
        setVisible(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return getToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
