// A plain stand-in for a browser's applet host, since none runs here. It is not the real host:
// it loads the applet named by a page's applet tag, gives it a frame, the host's stub and
// context, and calls init(), start() and, when the window closes, stop() and destroy().
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext {

  final Applet applet;
  URL documentBase;
  URL codeBase;

  public AppletViewer(String page) throws Exception {
    super("Applet Viewer");
    documentBase=new File(page).toURI().toURL();
    codeBase=new URL(documentBase, ".");
    String html=new String(Files.readAllBytes(new File(page).toPath()));
    Matcher m=Pattern.compile("<applet[^>]*\\scode\\s*=\\s*\"?([^\"\\s>]+)",
      Pattern.CASE_INSENSITIVE).matcher(html);
    if(!m.find()) throw new IllegalArgumentException("no applet tag in "+page);
    String name=m.group(1).replaceAll("\\.class$", "");
    applet=(Applet)new URLClassLoader(new URL[] {codeBase})
      .loadClass(name).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    add(applet);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        dispose();
      }
    });
    // the applet's createImage needs a displayed component
    pack();
    setVisible(true);
    applet.init();
    applet.start();
    System.out.println(applet.getAppletInfo());
  }

  public static void main(String[] args) throws Exception {
    new AppletViewer(args[0]);
  }

  // AppletStub
  public boolean isActive() { return false; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  /**
   * Every parameter gives null in this stub, unlike a browser's applet host, which returns the
   * value of the matching param tag inside the applet tag.
   */
  public String getParameter(String name) { return null; }
  public AppletContext getAppletContext() { return this; }

  public void appletResize(int width, int height) {
    applet.setPreferredSize(new Dimension(width, height));
    pack();
  }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  /**
   * Both showDocument forms and showStatus do nothing here, where a browser's host would open the
   * page or show the text in its status area.
   */
  public void showDocument(URL url) {}
  public void showDocument(URL url, String target) {}
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
