/*
 * Formats 20000 timestamps on a parallel stream, each through a new Formatter built on a dummy
 * request whose methods all return null. It counts those that differ from a java.time formatting
 * of the same instant in the system zone, and an exception also counts as a difference.
 */
package nxt.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.LongStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Dates rendered by several requests at once, each through the Formatter that APIServlet gives
 * its page.
 */
public class FormatterTest {

  @Test
  public void requestsOnSeveralThreadsFormatTheirOwnDates() {
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
    DateTimeFormatter ymdhm = DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm").withZone(ZoneId.systemDefault());
    // Steps of 70001 seconds from 100000000 spread the 20000 dates over about 44 years, so the
    // dates differ in minute, day, month and year.
    long wrong = LongStream.range(0, 20000).parallel().map(i -> 100000000L + i * 70001L).filter(secs -> {
      try {
        return !new Formatter(req).time("timestamp", secs).equals(ymdhm.format(Instant.ofEpochSecond(secs)));
      } catch (RuntimeException e) {
        return true;
      }
    }).count();
    assertEquals(0, wrong);
  }

}
