/*
 * Runs the SendLogo applet in a plain Swing window by acting as both its stub and its context. The
 * first argument becomes both the code base and the document base, and each later NAME=VALUE
 * argument becomes a parameter. main attaches the stub before init and start, so the applet can
 * read parameters and URLs from its first call. Most context services are empty, and a requested
 * page is printed to standard output.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Host for the SendLogo applet: does what a browser's Java plug-in did, no more
 *
 * java -cp target/classes AppletViewer <codebase URL> [NAME=VALUE ...]
 */

public class AppletViewer implements AppletStub, AppletContext {

  private URL codeBase;
  private Map<String, String> params = new HashMap<String, String>();

  public AppletViewer(String[] args) throws Exception {
    codeBase = new URL(args[0]);
    for(int k = 1; k < args.length; k++) {
      // Splitting at the first '=' only lets values hold '=': "A=b=c" gives name "A" and value
      // "b=c".
      String[] param = args[k].split("=", 2);
      params.put(param[0], param[1]);
    }
  }

  public static void main(String[] args) throws Exception {
    JFrame frame = new JFrame("SendLogo");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    SendLogo applet = new SendLogo();
    applet.setStub(new AppletViewer(args));
    frame.add(applet);
    applet.init();
    applet.start();

    // pack comes after init so the frame is sized around whatever the applet added there.
    frame.pack();
    frame.setVisible(true);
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
    return params.get(name);
  }

  public AppletContext getAppletContext() {
    return this;
  }

  /**
   * Size requests are ignored, so the frame keeps the size pack gave it.
   */
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Image getImage(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.emptyEnumeration();
  }

  // No browser here: the page asked for is printed instead.
  public void showDocument(URL url) {
    System.out.println(url);
  }

  public void showDocument(URL url, String target) {
    showDocument(url);
  }

  public void showStatus(String status) {}

  public void setStream(String key, InputStream stream) {}

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }

}
