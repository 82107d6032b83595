import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on file name extensions, as spelled when added
 */

public class ExampleFileFilter extends FileFilter {

  private Set<String> extensions = new HashSet<String>();
  /**
   * Stays null until setDescription is called.
   */
  private String description;

  public void addExtension(String extension) {
    extensions.add(extension);
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  // Directories pass so the chooser can move between folders.
  public boolean accept(File f) {
    if(f.isDirectory())
      return true;

    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // Only the text after the last dot counts, compared case-sensitively: "a.tar.gz" matches "gz"
    // only. A name with no dot never matches.
    return dot >= 0 && extensions.contains(name.substring(dot + 1));
  }

}
