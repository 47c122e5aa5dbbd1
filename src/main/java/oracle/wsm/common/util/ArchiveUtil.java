package oracle.wsm.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** File and zip archive helpers for changing an archive's content on disk. */
public final class ArchiveUtil {

  private ArchiveUtil() {
  }

  /**
   * Copies a file, replacing the target when it exists.
   *
   * @param source file to copy
   * @param target copy to write
   * @throws IOException when the copy fails
   */
  public static void copyFile(File source, File target) throws IOException {
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Extracts a zip archive into a folder. The folder is emptied (or created) first.
   *
   * @param archivePath the zip archive
   * @param outputDir the folder to extract into
   * @throws IOException when the archive cannot be read or a file cannot be written
   */
  public static void unzipArchive(String archivePath, String outputDir) throws IOException {
    Path root = new File(outputDir).getAbsoluteFile().toPath().normalize();
    if (Files.exists(root)) {
      List<Path> paths = new ArrayList<Path>();
      collect(root, paths);
      for (int i = paths.size() - 1; i >= 0; i--) {
        Files.delete(paths.get(i));
      }
    }
    Files.createDirectories(root);
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(archivePath)))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        Path target = root.resolve(entry.getName());
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Writes a zip archive of a folder's content: every file and folder below it, by its path
   * relative to the folder with "/" separators, in name order. An existing archive is replaced.
   *
   * @param archivePath the zip archive to write
   * @param sourceDir the folder whose content is archived
   * @throws IOException when a file cannot be read or the archive cannot be written
   */
  public static void zipArchive(String archivePath, String sourceDir) throws IOException {
    Path root = new File(sourceDir).getAbsoluteFile().toPath();
    List<Path> paths = new ArrayList<Path>();
    collect(root, paths);
    Collections.sort(paths);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Path.of(archivePath)))) {
      for (Path path : paths) {
        String name = root.relativize(path).toString().replace(File.separatorChar, '/');
        if (Files.isDirectory(path)) {
          out.putNextEntry(new ZipEntry(name + "/"));
        } else {
          out.putNextEntry(new ZipEntry(name));
          try (InputStream in = Files.newInputStream(path)) {
            in.transferTo(out);
          }
        }
        out.closeEntry();
      }
    }
  }

  /** Adds every file and folder below the folder, each folder before its content. */
  private static void collect(Path folder, List<Path> found) throws IOException {
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
      for (Path entry : entries) {
        found.add(entry);
        if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
          collect(entry, found);
        }
      }
    }
  }
}
