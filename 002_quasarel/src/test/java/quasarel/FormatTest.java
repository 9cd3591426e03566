/*
 * Checks value formatting in templates. The built-in formatters are named after '?', including an
 * unknown name. A formatter object set on the VarContext is called with '!' to format the value or
 * '#' to format the name, and an exception it throws becomes a VarContextException. Dates are also
 * rendered through one parsed template from many threads at once.
 */
package quasarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.LongStream;

import org.junit.Test;

public class FormatTest {

  public static class Upper {
    public String up(String name, Object value) {
      return value.toString().toUpperCase();
    }

    public String label(String name, Object value) {
      return "label:" + name;
    }

    public String boom(String name, Object value) {
      throw new IllegalStateException("boom");
    }
  }

  static String render(String template, VarContext vc) {
    return new TemplateParser().parse(template).toString(vc);
  }

  @Test
  public void staticFormattersComeFromTheConfiguredClass() {
    VarContext vc = new VarContext();
    vc.setVar("t", "a <b>");
    vc.setVar("y", true);
    vc.setVar("c", 3.14159);
    vc.setVar("d", new GregorianCalendar(2020, 1, 3).getTime());
    // An unknown format name renders as empty; currency rounds to two places.
    assertEquals("a&nbsp;&lt;b&gt;| checked|3.14|2020-02-03|",
        render("${t?tohtml}|${y?checked}|${c?currency}|${d?yyyymmdd}|${t?nosuchformat}", vc));
    vc.setVar("path", "C:\\new's");
    vc.setVar("half", 2.675);
    // tojs escapes backslashes and single quotes; 2.675 still rounds up to 2.68, though the double
    // lies just below 2.675.
    assertEquals("C:\\\\new\\'s 2.68", render("${path?tojs} ${half?currency}", vc));
  }

  @Test
  public void datesRenderedOnSeveralThreadsAtOnceStayWhole() {
    IETemplate template = new TemplateParser().parse("${d?yyyymmdd}");
    DateTimeFormatter ymd = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    // 20000 instants spaced 70001000 ms apart span about 44 years. Each is checked against
    // java.time in the default zone, and a thrown exception counts as wrong.
    long wrong = LongStream.range(0, 20000).parallel().map(i -> i * 70001000L).filter(ms -> {
      VarContext vc = new VarContext();
      vc.setVar("d", new Date(ms));
      try {
        return !template.toString(vc).equals(ymd.format(Instant.ofEpochMilli(ms)));
      } catch (RuntimeException e) {
        return true;
      }
    }).count();
    assertEquals(0, wrong);
  }

  @Test
  public void contextFormatterTakesValueOrNameOnly() {
    VarContext vc = new VarContext();
    vc.setFormatter(new Upper());
    vc.setVar("v", "abc");
    // '!' gets the value "abc" and '#' gets the name "greeting" of an unset variable.
    assertEquals("ABC label:greeting", render("${v!up} ${greeting#label}", vc));
  }

  @Test
  public void throwingFormatterGivesVarContextException() {
    VarContext vc = new VarContext();
    vc.setFormatter(new Upper());
    vc.setVar("v", new Date());
    try {
      render("${v!boom}", vc);
      fail();
    } catch (VarContextException e) {
      // expected
    }
  }

}
