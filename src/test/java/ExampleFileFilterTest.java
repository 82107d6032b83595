/*
 * Checks that the filter takes any directory, and takes a file only when the text after its last
 * dot equals an added extension in exact case: png and PNG pass, while Png, txt and a name without
 * a dot fail.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExampleFileFilterTest {

  @Test
  public void acceptsFoldersAndAddedExtensionsAsSpelled(@TempDir Path dir) {
    ExampleFileFilter filter = new ExampleFileFilter();
    filter.addExtension("png");
    filter.addExtension("PNG");

    assertTrue(filter.accept(dir.toFile()));
    assertTrue(filter.accept(new File("logo.png")));
    assertTrue(filter.accept(new File("logo.PNG")));
    assertFalse(filter.accept(new File("logo.txt")));
    assertFalse(filter.accept(new File("logo.Png")));
    assertFalse(filter.accept(new File("logo")));
  }

}
