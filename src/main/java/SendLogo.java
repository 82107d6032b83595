/*
 * An applet that lets a page visitor upload an image as a logo to the server it was loaded from,
 * or ask that server to remove it. init posts a language request to a CGI script, stores each
 * response line as a UI string, checks local file access, then builds an upload button and a
 * remove button. actionPerformed dispatches on the buttons' action commands: remove runs a request
 * on the event thread, while upload streams the chosen file from a background thread. Both report
 * through one shared result dialog, and the optional IMGNAME parameter switches both actions to
 * the "extra" scripts.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Applet for uploading custom logo
 *
 * Need a variable in the HTML calling this: LANGSTR
 */

public class SendLogo extends JApplet implements ActionListener {

  // Language strings loaded from the server
  public static final int MAX_LANG_STRINGS = 30;
  /**
   * Slot k holds line k of the language response; code reads fixed slots, e.g. 0 labels the upload
   * button, 1 the remove button and 7 prefixes the upload error.
   */
  public String[] langStrings = new String[MAX_LANG_STRINGS];
  private Color blu_sfondo_chiaro = new Color(0x9DB5CD);
  private Color blu_sfondo_scuro = new Color(0x6593B1);
  private int exit_premature = 0;

  public JFileChooser loadsel;
  public final Dimension screenSize = Toolkit.getDefaultToolkit().
      getScreenSize();

  /**
   * Never shown itself; it serves only as the owner of the dialogs and file chooser.
   */
  public JFrame mf = new JFrame();

  /**
   * Upload limit in kilobytes, overridable by MAXLENKB; the default 150 allows at most 153600
   * bytes.
   */
  int maxSizeKb = 150;

  /**
   * Set from IMGNAME; when non-null it selects the extra upload and remove scripts, becomes the
   * upload's destination name and relabels the remove button.
   */
  String filename = null;

  private String f_file;
  private String f_dir;

  private JDialog warnWindow;

  private int screenX = 800;
  private int screenY = 600;

  /**
   * Port suffix such as ":8080", left empty when the codebase has no explicit port.
   */
  public String strPort = "";
  public String myPathPrefix = "";

  private JLabel imgwaitStatus = new JLabel("                                         ", JLabel.CENTER);

  private JDialog filesendJDialog;
  private GridLayout gr_lo_0_1 = new GridLayout(0, 1);
  public JDialog imgwaitWindow=null;

  public File upFile;

  /**
   * Applet is initialized
   */
  public void init() {

    // Initialize general vars

    String langSet = "en";
    if ((getParameter("LANGSTR")) != null)
      langSet = getParameter("LANGSTR");

    // getPort returns -1 when the codebase URL carries no port, so the suffix stays empty and the
    // default HTTP port is used.
    int portNum = this.getCodeBase().getPort();

    if(portNum > 0)
      strPort = ":" + portNum;

    if((getParameter("pathPrefix")) != null)
      myPathPrefix = getParameter("pathPrefix");


    try {

      URL url = new URL("http://" + this.getCodeBase().getHost() + strPort +
                        myPathPrefix + "/cgi-bin/getlang.cgi");

      URLConnection connection = url.openConnection();

      // Enables a request body, so the language line below is sent to the script as POST data.
      connection.setDoOutput(true);

      PrintWriter out = new PrintWriter(connection.getOutputStream());

      out.println("LANGTEXT=" + langSet +
                  "|applet-logos|UPLOGO|RMLOGO|WAIT|TRANSDATA|LOGOUP|SENDFILE|UPLOADOK|UPERROR|REMOK|LOGOREM|TOOLONG|RESTLOGO|FILEDIAL|JVMPERMISS|WARNWIN|BUT_CONTINUE|");

      // Closing the writer ends the request body before the response is read.
      out.close();

      Charset cs = Charset.forName("UTF-8");
      InputStreamReader in = new InputStreamReader(connection.getInputStream(), cs);
      BufferedReader bis = new BufferedReader(in);

      String aRow;
      int k = 0;

      //Read the response on server stdout and load strings
      while((aRow = bis.readLine()) != null) {

        langStrings[k++] = aRow;
      }

      bis.close();
    }
    catch(Exception e) {
      System.err.println(e);
    }

    // Real screen size, used to centre the warning dialog.
    Dimension sc_siz = Toolkit.getDefaultToolkit().getScreenSize();
    screenX = sc_siz.width;
    screenY = sc_siz.height;

    // Probe local file access; without JVM permission show a warning instead
    try {
      File f = new File(".");
      // Resolving an absolute path reads the working directory, which throws a SecurityException
      // without the permission; the result is discarded and only the exception matters.
      String tmpFilePath = f.getAbsolutePath().substring(0, f.getAbsolutePath().
          length() - 1);
    }
    catch (Exception e) {

      warnWindow = new JDialog(mf, langStrings[14], true);
      warnWindow.getContentPane().setBackground(this.blu_sfondo_scuro);
      warnWindow.getContentPane().setForeground(Color.black);
      // Centres the 600x130 dialog; on a 1280x1024 screen its corner is (340, 447).
      warnWindow.setBounds(screenX / 2 - 300, screenY / 2 - 65, 600, 130);

      warnWindow.getContentPane().setLayout(this.gr_lo_0_1);
      warnWindow.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      warnWindow.add(new JLabel(langStrings[13], JLabel.CENTER));
      Panel ppWin = new Panel();

      JButton DisWinBut = new JButton(langStrings[15]);

      // This command routes the button to the close branch of actionPerformed.
      DisWinBut.setActionCommand("evmw");

      DisWinBut.addActionListener(this);
      ppWin.add(DisWinBut);
      warnWindow.add(ppWin);
      // The dialog is modal, so this call blocks until it is hidden; the return then leaves the
      // applet without buttons.
      warnWindow.setVisible(true);

      return;
    }


    if((getParameter("IMGNAME")) != null) {
      filename = getParameter("IMGNAME");
    }

    if(filename != null) {
      // With an explicit image name the remove button takes its label from slot 11 instead of slot
      // 1.
      langStrings[1] = langStrings[11];
    }

    loadsel = new JFileChooser();

    loadsel.setDialogTitle(langStrings[12]);

    // Each extension is added in both letter cases so the chooser accepts either spelling.
    ExampleFileFilter filter = new ExampleFileFilter();
    filter.addExtension("gif");
    filter.addExtension("GIF");
    filter.addExtension("jpeg");
    filter.addExtension("JPEG");
    filter.addExtension("jpg");
    filter.addExtension("JPG");
    filter.addExtension("png");
    filter.addExtension("PNG");
    filter.addExtension("bmp");
    filter.addExtension("BMP");
    filter.setDescription("Image file");
    loadsel.setFileFilter(filter);

    if((getParameter("MAXLENKB")) != null) {
      maxSizeKb = Integer.parseInt(getParameter("MAXLENKB"));
    }

    this.setBackground(this.blu_sfondo_scuro);
    this.setForeground(Color.white);

    JButton sendFile = new JButton(langStrings[0]);

    if(langSet.equals("jp") || langSet.equals("Japanese"))
      sendFile.setFont(new Font("Default", Font.BOLD, 12));
    else
      sendFile.setFont(new Font("Arial", Font.BOLD, 12));


    sendFile.setBackground(Color.lightGray);
    sendFile.setForeground(Color.black);
    sendFile.addActionListener(this);
    // The command string is how actionPerformed tells this button apart from the others.
    sendFile.setActionCommand("buttpres");

    this.add(sendFile);

    //remo logo button
    JButton remoLogo = new JButton(langStrings[1]);

    if(langSet.equals("jp") || langSet.equals("Japanese"))
      remoLogo.setFont(new Font("Default", Font.BOLD, 12));
    else
      remoLogo.setFont(new Font("Arial", Font.BOLD, 12));

    remoLogo.setBackground(Color.lightGray);
    remoLogo.setForeground(Color.black);
    remoLogo.addActionListener(this);
    remoLogo.setActionCommand("remopres");
    this.add(remoLogo);
    //layout

    this.setLayout(new GridLayout(1, 0));

    // Non-modal result dialog shared by the remove and upload actions; each action clears it
    // before adding its message.
    filesendJDialog = new JDialog(mf, langStrings[4],
                                  false);
    filesendJDialog.setBounds(screenSize.width / 2 - 180,
                              screenSize.height / 2 -
                              35, 360, 70);

    filesendJDialog.getContentPane().setLayout(this.gr_lo_0_1);
    filesendJDialog.getContentPane().setBackground(this.blu_sfondo_scuro);
    filesendJDialog.getContentPane().setForeground(Color.black);
    filesendJDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

  }

  /**
   * Override <code>actionPerformed</code> in <code>ActionListener</code>
   * Handles the close-window, remove logo and upload buttons
   */
  public void actionPerformed(ActionEvent evt) {

    // User selected the "Close Window" Button!
    if(evt.getActionCommand() == "evmw") {
      warnWindow.setVisible(false);

      try {
        // Sends the browser to closew.html on the same host and prefix; any failure here is
        // ignored.
        getAppletContext().showDocument(new URL("http://" +
            this.getCodeBase().getHost() + strPort + myPathPrefix + "/closew.html"));
      }
      catch(Exception e) {}
      warnWindow = null;

      return;
    }

    if(evt.getActionCommand() == "remopres") {

      try{
       // Clears earlier messages so the dialog shows only this action's result.
       filesendJDialog.getContentPane().removeAll();
       filesendJDialog.setTitle(langStrings[9]);

       String myurlext = "/cgi-bin/logo_remove.sh";

       if(filename != null)
         myurlext = "/cgi-bin/logo_extra_remove.cgi";

       URL filesend_url = new URL("http://" + this.getCodeBase().getHost() + strPort +
                                  myPathPrefix + myurlext);
      URLConnection flo_conn = filesend_url.openConnection();

      // Only the extra remove script gets a body, the image name on one line; the default script
      // receives no body.
      if(filename != null) {
        flo_conn.setDoOutput(true);

        PrintWriter pout = new PrintWriter(flo_conn.getOutputStream());
        pout.println(filename);

        pout.close();
      }


       // Opening the response performs the request and waits for the server; its lines are read
       // and discarded.
       BufferedReader bis = new BufferedReader(new InputStreamReader(flo_conn.getInputStream()));
       String aRow;
       // Drain the server response
       while ((aRow = bis.readLine()) != null) {

       }
       bis.close();

       filesendJDialog.getContentPane().add(new JLabel(langStrings[8],
           JLabel.CENTER));
       filesendJDialog.setVisible(true);
     }
     catch(Exception e) {
       // This message is fixed English text rather than a string from the language response.
       System.err.println("error deleting logo");
       filesendJDialog.getContentPane().add(new JLabel("error deleting logo", JLabel.CENTER));
       filesendJDialog.setVisible(true);
     }



    }

    if(evt.getActionCommand() == "buttpres") {
      // A save dialog is used only to pick a file; nothing is written locally.
      int returnVal = loadsel.showSaveDialog(mf);

      if(returnVal == JFileChooser.APPROVE_OPTION) {

        upFile = loadsel.getSelectedFile();
        f_file = upFile.getName();

        filesendJDialog.getContentPane().removeAll();
        filesendJDialog.setTitle(langStrings[4]);

        // The limit is in bytes: with the default 150, a 153600-byte file passes and a 153601-byte
        // file is rejected.
        if(upFile.length() > maxSizeKb*1024) {
          filesendJDialog.getContentPane().add(new JLabel(langStrings[10],
              JLabel.CENTER));
          filesendJDialog.setVisible(true);
          return;
        }

        if (f_file != null) {

          // Hides any wait window left from an earlier upload before a new one replaces the field.
          if(imgwaitWindow!=null)
            imgwaitWindow.setVisible(false);

          imgwaitWindow = new JDialog(mf, langStrings[2], false);

          imgwaitWindow.getContentPane().setBackground(this.blu_sfondo_scuro);
          imgwaitWindow.getContentPane().setForeground(Color.black);
          imgwaitWindow.setBounds(screenSize.width / 2 - 240,
                                  screenSize.height / 2 -
                                  45, 480, 90);

          imgwaitWindow.getContentPane().setLayout(this.gr_lo_0_1);
          imgwaitWindow.getContentPane().add(new JLabel(langStrings[3],
              JLabel.CENTER));
          // A fresh status label per upload, so a running upload thread keeps updating its own
          // label.
          imgwaitStatus = new JLabel("", JLabel.CENTER);
          imgwaitWindow.getContentPane().add(imgwaitStatus);
          imgwaitWindow.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
          imgwaitWindow.setVisible(true);
          System.err.println(imgwaitWindow);

          // This upload's own file and windows: a later upload replaces the fields.
          final File upFile = this.upFile;
          final String f_file = this.f_file;
          final JDialog imgwaitWindow = this.imgwaitWindow;
          final JLabel imgwaitStatus = this.imgwaitStatus;

          // The transfer runs off the event thread so the interface stays responsive while the
          // file is sent.
          new Thread() {
          public void run() {

          FileInputStream file_in = null;
          try {

            file_in = new FileInputStream(upFile);

            long file_size = upFile.length();
            long bytes_read = 0;
            int len;

            // Example status: the prefix then "a.png 0/2048" before any byte is sent.
            imgwaitStatus.setText(langStrings[5] + f_file + " " + bytes_read + "/" + file_size);

            String myurlext = "/cgi-bin/logo_upload.cgi";

            if(filename != null) {
              myurlext = "/cgi-bin/logo_extra_upload.cgi";
            }

            URL filesend_url = new URL("http://" + getCodeBase().getHost() + strPort +
                                       myPathPrefix + myurlext);
            URLConnection flo_conn = filesend_url.openConnection();

            flo_conn.setDoOutput(true);

            OutputStream out2uc = flo_conn.getOutputStream();

            byte buf[] = new byte[8192];

            // Destination name used by the default upload script when no IMGNAME is given.
            String myDestFileName = "custom_logo.jpg";

            if(filename != null) {
              myDestFileName = filename;
            }

            // Destination file name, CRLF, then the raw file content
            out2uc.write(myDestFileName.getBytes());
            // Bytes 0x0d and 0x0a are the CR LF that ends the name line.
            out2uc.write(0x0d);
            out2uc.write(0x0a);

            // Reads in 8192-byte chunks and updates progress after each; a 20000-byte file reports
            // 8192, 16384 and 20000.
            while ((len = file_in.read(buf)) != -1) {
              out2uc.write(buf, 0, len);
              bytes_read += len;

              imgwaitStatus.setText(langStrings[5] + f_file + " " + bytes_read + "/" + file_size);
              imgwaitWindow.repaint();
            }

            // Closing the stream ends the request body; opening the input stream below makes the
            // server process it.
            out2uc.close();

            BufferedReader bis = new BufferedReader(new InputStreamReader(flo_conn.getInputStream()));

            // The response is opened only to complete the exchange and is closed without reading
            // it.
            bis.close();
            file_in.close();

            filesendJDialog.getContentPane().add(new JLabel(langStrings[6],
                JLabel.CENTER));
            // The wait window stays up for half a second more, then is hidden before the result
            // dialog appears.
            imgwaitWindow.setVisible(true);
            try{
              Thread.sleep(500);
            }
            catch(Exception e) {

            }
            imgwaitWindow.setVisible(false);
            filesendJDialog.setVisible(true);

          }
          catch(Exception e) {
            // The input file is closed quietly so a second failure cannot hide the first.
            try{
              if(file_in != null)
                file_in.close();
            }
            catch(Exception ee) {}
            System.err.println("exc"+imgwaitWindow);
            if(imgwaitWindow!=null) {
            imgwaitWindow.setVisible(true);
            try{
              Thread.sleep(500);
            }
            catch(Exception ee) {}
            imgwaitWindow.setVisible(false);
            }
            try{
              Thread.sleep(500);
            }
            catch(Exception ee) {}
            // Error label is the slot 7 text followed by the file name; JDialog.add places it in
            // the content pane.
            filesendJDialog.add(new JLabel(langStrings[7] +
                                           f_file,
                                           JLabel.CENTER));

            System.err.println(e);
            filesendJDialog.setVisible(true);

          }

        }}.start();
      }
    }
    }

  }

  /**
   * Returns a fixed multi-line description used as the applet's info text.
   */
  public String getAppletInfo() {
    String info = "SendLogo applet\n" +
                  "by Alex Sample 2005\n" +
                  "for Acme Controls\n";

    return info;
  }

}
