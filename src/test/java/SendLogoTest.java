/*
 * Drives the SendLogo applet end to end through AppletViewer.main, with its code base pointing at
 * a LogoCgiServer that is started fresh on a free port and writes into the temporary logos folder.
 * Helpers poll the showing windows for labels and buttons by exact text and press buttons on the
 * Swing event thread. The tests then check the files in logos or the URL printed to standard
 * output. Windows are disposed and the server stopped after each test, so one test's frames cannot
 * be matched in the next.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The applet's jobs, through AppletViewer, against the device server stand-in in stubs/
 */

public class SendLogoTest {

  @TempDir
  Path logos;

  @TempDir
  Path home;

  private HttpServer server;

  @BeforeEach
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, and start reads the real one back from getAddress.
    server = LogoCgiServer.start(0, logos);
  }

  @AfterEach
  public void stopAll() throws Exception {
    closeWindows();
    server.stop(0);
  }

  @Test
  public void startShowsTheButtonsInTheServersLanguage() throws Exception {
    start("LANGSTR=en", "pathPrefix=/device");
    find(text("Upload logo"));
    find(text("Remove logo"));
    // Old frames are disposed before the second start so find cannot match the first applet's
    // buttons.
    closeWindows();

    start("IMGNAME=extra.png");
    find(text("Restore logo"));
  }

  @Test
  public void uploadStoresTheChosenImage() throws Exception {
    Path image = image();
    upload(image);
    find(text("Logo uploaded"));
    assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(logos.resolve("custom_logo.jpg")));
    closeWindows();

    // With IMGNAME set, the upload is stored under that name instead of custom_logo.jpg.
    upload(image, "IMGNAME=extra.png");
    find(text("Logo uploaded"));
    assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(logos.resolve("extra.png")));
  }

  @Test
  public void uploadReportsTooLongAndServerErrors() throws Exception {
    // The limit is in KB of 1024 bytes.
    Path big = home.resolve("big.png");
    // 1025 bytes is one byte over a limit of 1 KB.
    Files.write(big, new byte[1025]);
    upload(big, "MAXLENKB=1");
    find(text("The file is too large"));
    assertEquals(0, logos.toFile().list().length);
    closeWindows();

    // The stand-in cannot write into a folder that is not there, and answers 500.
    upload(image(), "IMGNAME=missing/extra.png");
    find(text("Error uploading file logo.png"));
  }

  @Test
  public void removeDeletesTheLogo() throws Exception {
    Files.write(logos.resolve("custom_logo.jpg"), new byte[] {1});
    start();
    click("Remove logo");
    find(text("Logo removed"));
    assertFalse(Files.exists(logos.resolve("custom_logo.jpg")));
    closeWindows();

    Files.write(logos.resolve("extra.png"), new byte[] {1});
    start("IMGNAME=extra.png");
    click("Restore logo");
    find(text("Logo removed"));
    assertFalse(Files.exists(logos.resolve("extra.png")));
  }

  @Test
  public void restrictedJvmWarnsAndAsksForTheClosePage() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // Standard output is captured because AppletViewer.showDocument prints the requested page
    // there.
    System.setOut(new PrintStream(shown, true));
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {
        if(perm.getName().equals("user.dir"))
          throw new SecurityException("user.dir");
      }
    });

    // init waits on the modal warning, so the host runs on a thread of its own.
    Thread host = new Thread(() -> start());
    Component goOn;
    try {
      host.start();
      find(text("The Java plug-in does not allow this applet to read local files."));
      goOn = find(text("Continue"));
      click("Continue");
      // The timeout keeps the test from hanging if the host thread never returns.
      host.join(10000);
    }
    finally {
      // Restored in finally so a failed wait cannot leave the manager or the captured output in
      // place for later tests.
      System.setSecurityManager(null);
      System.setOut(stdout);
    }

    assertFalse(goOn.isShowing());
    assertEquals("http://localhost:" + server.getAddress().getPort() + "/closew.html", shown.toString().trim());
    assertNull(search(find(c -> c instanceof SendLogo), c -> c instanceof AbstractButton));
  }

  private Path image() throws Exception {
    Path image = home.resolve("logo.png");
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
    return image;
  }

  private void start(String... params) {
    String[] args = new String[params.length + 1];
    args[0] = "http://localhost:" + server.getAddress().getPort() + "/";
    System.arraycopy(params, 0, args, 1, params.length);
    try {
      AppletViewer.main(args);
    }
    catch(Exception e) {
      // Wrapped unchecked so start can run inside the Runnable lambda of the host thread.
      throw new RuntimeException(e);
    }
  }

  // Presses the upload button and approves the image on the chooser it opens.
  private void upload(Path image, String... params) throws Exception {
    start(params);
    click("Upload logo");
    JFileChooser chooser = (JFileChooser) find(c -> c instanceof JFileChooser);
    // invokeAndWait makes the selection and approval happen on the event thread before upload
    // returns.
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(image.toFile());
      chooser.approveSelection();
    });
  }

  private void click(String label) throws Exception {
    // invokeLater is used, not invokeAndWait, because a click can open a modal dialog that would
    // block until closed; the caller finds that dialog by polling instead.
    SwingUtilities.invokeLater(((AbstractButton) find(text(label)))::doClick);
  }

  private static Predicate<Component> text(String text) {
    return c -> c instanceof JLabel ? text.equals(((JLabel) c).getText())
        : c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
  }

  // Polls the showing windows for up to ten seconds.
  private static Component find(Predicate<Component> match) throws Exception {
    for(int k = 0; k < 100; k++) {
      for(Window w : Window.getWindows()) {
        // Disposed windows stay in getWindows, so only showing ones are searched.
        Component c = w.isShowing() ? search(w, match) : null;
        if(c != null)
          return c;
      }
      Thread.sleep(100);
    }
    return fail("nothing found on the screen");
  }

  /**
   * Searches depth-first, testing the component itself before its children, and returns the first
   * match in child order, or null if there is none.
   */
  private static Component search(Component c, Predicate<Component> match) {
    if(match.test(c))
      return c;
    if(c instanceof Container) {
      for(Component child : ((Container) c).getComponents()) {
        Component found = search(child, match);
        if(found != null)
          return found;
      }
    }
    return null;
  }

  private static void closeWindows() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for(Window w : Window.getWindows())
        w.dispose();
    });
  }

}
