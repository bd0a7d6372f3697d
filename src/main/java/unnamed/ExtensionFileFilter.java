package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// FileFilter implementation to filter on any combination of file extensions
public final class ExtensionFileFilter extends FileFilter {

  /**
   * Extensions of files that will be accepted
   */
  public String extensions[];
  //user friendly name of this filter as shown to user
  private String description;
  //short label returned by toString()
  public String label;

  /**
   * Creates a FileFilter that will accept any user specified file types
   * @param extensions An array of extensions to accept.
   * @param description A user friendly description of this filter, as shown
   * 	to user.
   */
  public ExtensionFileFilter(String extensions[],
          String description, String label) {
    this.extensions = extensions;
    this.description = description;
    this.label = label;
  }

  /**
   * The implementation of FileFilter interface.
   * @param file The file to consider.
   */
  @Override
  public final boolean accept(File file) {
    // Directories always pass, so the file chooser can still navigate into them.
    if (file.isDirectory()) {
      return true;
    }

    String name = file.getName();
    // Only the text after the last dot counts; photo.tar.GZ gives gz.
    int dotIndex = name.lastIndexOf('.');

    //no dot -> no extension
    if (dotIndex == -1) {
      // Names without a dot never match. A trailing dot gives an empty extension, which matches
      // only an empty entry.
      return false;
    }

    //get extension from file
    name = name.substring(dotIndex + 1).toLowerCase();

    //match any of specified extensions
    boolean matched = false;

    for (int c = 0; c < extensions.length; c++) {
      // Entries must be lowercase and without the dot, because the file's extension is lowercased
      // and compared exactly.
      if (name.equals(extensions[c])) {
        matched = true;
        break;
      }
    }
    return matched;
  }

  /**
   * A user friendly description for this filter, as shown to the user.
   */
  @Override
  public final String getDescription() {
    return description;
  }

  /**
   * A short label for this filter.  Used as toString() value.
   */
  @Override
  public final String toString() {
    return label;
  }
}
