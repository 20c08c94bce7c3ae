package net.dalrivik.gp.ps007c;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;

/**
 * A content folder for the content server's stand-in, made for one run: app 7001 (this game) at
 * version 1 with a resource of two slices and one of one, a light package, common data and the
 * figure data. Served from the start.
 */
public final class Content {
  public static final String APP = "7001";
  public final File root;

  private Content(File root) {
    this.root = root;
  }

  public static Content serve() throws Exception {
    Content content = new Content(RuntimeEnvironment.getTempDirectory().create("content").toFile());
    File app = content.dir("apps/" + APP);
    Files.writeString(new File(app, "app.properties").toPath(),
        "packageName=net.dalrivik.gp.ps007c\ndirName=res\ntitle=ps007c\ntitleKana=ps007c\n");
    content.write("apps/" + APP + "/1/normal/voice.bin", ContentServer.SLICE + 1000);
    content.write("apps/" + APP + "/1/normal/image.bin", 3000);
    content.write("apps/" + APP + "/1/light/voice.bin", 2000);
    content.write("common/1/common.dat", 4000);
    content.write("figure.pb", 500);
    ContentServer.start(content.root);
    return content;
  }

  public File dir(String path) {
    File dir = new File(root, path);
    dir.mkdirs();
    return dir;
  }

  /** A file of random bytes. */
  public File write(String path, int size) throws Exception {
    byte[] data = new byte[size];
    new Random(path.hashCode() + size).nextBytes(data);
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
    return file;
  }
}
