/*
 * Writes a small tree of files into a temporary folder once and reads it back through each
 * includer. It checks relative, nested, absolute, missing, single-quoted and $include{} includes,
 * the two file builders that include and then render, EasymFileBuilder's main writing its result
 * to a file, and the demo mains' printed output.
 */
package quasarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import quasarel.util.EasymFileBuilder;
import quasarel.util.FileSourceReader;
import quasarel.util.QuasaRelFileBuilder;

import org.junit.BeforeClass;
import org.junit.Test;

public class IncludeTest {

  static File dir;

  static void write(String name, String text) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
  }

  @BeforeClass
  public static void files() throws Exception {
    // Every test reads the files written here; nothing deletes them afterwards.
    dir = Files.createTempDirectory("quasarel").toFile();
    // Forward slashes keep the absolute path usable inside the include attribute on any platform.
    String abs = new File(dir, "abs.html").getPath().replace('\\', '/');
    write("abs.html", "A");
    write("sub/part.html", "P<!--#include virtual=\"leaf.html\"-->");
    write("sub/leaf.html", "L${v}");
    write("main.html", "[<!--#include virtual=\"sub/part.html\"-->|<!--#include virtual=\"" + abs
        + "\"-->|<!--#include virtual=\"none.html\"-->]");
    write("single.html", "[<!--#include virtual='sub/leaf.html' -->]");
    write("general.html", "[$include{sub/leaf.html}|$include{" + abs + "}]");
  }

  @Test
  public void commentIncludesNestRelativeAndAbsolute() throws Exception {
    String main = new File(dir, "main.html").getPath();
    String out = new IncluderComment(new FileSourceReader()).read(main, "UTF-8");
    // part.html's leaf.html resolves against sub/, the folder of the including file. ${v} is left
    // for rendering, and a missing file becomes "[ File check : path ]".
    assertEquals("[PL${v}|A|[ File check : " + new File(dir, "none.html").getPath() + " ]]", out);
  }

  @Test
  public void singleQuotedAndGeneralIncludes() throws Exception {
    assertEquals("[L${v}]", new IncluderComment1(new FileSourceReader())
        .read(new File(dir, "single.html").getPath(), "UTF-8"));
    assertEquals("[L${v}|A]", new IncluderGeneral(new FileSourceReader())
        .read(new File(dir, "general.html").getPath(), "UTF-8"));
  }

  @Test
  public void buildersIncludeAndParse() throws Exception {
    VarContext vc = new VarContext();
    vc.setVar("v", "1");
    assertEquals("[L1|A]", new QuasaRelFileBuilder()
        .build(new File(dir, "general.html").getPath(), "UTF-8").toString(vc));
    // EasymFileBuilder reads comment includes, so part.html and its nested leaf give "PL1".
    assertEquals("PL1", new EasymFileBuilder()
        .build(new File(dir, "sub/part.html").getPath(), "UTF-8").toString(vc));
  }

  @Test
  public void easymMainWritesTheIncludedFileBesideIt() throws Exception {
    write("page.htm", "x<!--#include virtual=\"sub/leaf.html\"-->");
    EasymFileBuilder.main(new String[] {new File(dir, "page.htm").getPath(), "UTF-8"});
    // The output goes beside the input, with ".htm" replaced by ".included.html".
    assertEquals("xL${v}", read("page.included.html"));
  }

  @Test
  public void demoMainsPrintTheMatchedGroups() {
    PrintStream out = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Standard output is captured and restored in finally, so later tests print normally even if a
    // main throws.
    System.setOut(new PrintStream(bos));
    try {
      IncluderComment.main(new String[0]);
      IncluderComment1.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String printed = bos.toString();
    assertTrue(printed, printed.contains("<!--#include virtual=\"test/hello.html\"-->"));
    assertTrue(printed, printed.contains("<!--#include virtual='test/hello.html' -->"));
  }

}
