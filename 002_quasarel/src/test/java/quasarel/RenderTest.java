/*
 * Renders templates through both context kinds. With VarContext it covers escaped variables,
 * property, map and index paths, the if, not, ignore and context blocks, and lists with their
 * counters. With SimpleVarContext it covers top-level object properties, lists and a formatter. It
 * also checks the error for a begin tag with no end tag.
 */
package quasarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RenderTest {

  public static class Person {
    String name;
    List<String> tags;

    public Person(String name, String... tags) {
      this.name = name;
      this.tags = new ArrayList<>(Arrays.asList(tags));
    }

    public String getName() {
      return name;
    }

    public List<String> getTags() {
      return tags;
    }
  }

  static String render(String template, IVarContext vc) {
    return new TemplateParser().parse(template).toString(vc);
  }

  @Test
  public void varContextRendersVariablesPathsAndBlocks() {
    VarContext vc = new VarContext();
    vc.setVar("v", "<a&b>");
    vc.setVar("p", new Person("Ann", "x", "y"));
    Map<String, Object> m = new HashMap<>();
    m.put("k", "mapped");
    vc.setVar("m", m);
    vc.setVar("yes", true);
    vc.setVar("zero", 0);
    vc.setVar("nested", new VarContext());
    ((VarContext) vc.getVar("nested")).setVar("inner", "in");

    // HTML is escaped, tags[1] is the second tag, and an unknown variable renders as empty.
    assertEquals("&lt;a&amp;b&gt; Ann mapped y []",
        render("${v} ${p.name} ${m.k} ${p.tags[1]} [${unknown}]", vc));
    // Both true and nonzero count as set; 0 counts as unset, so only A shows.
    assertEquals("A", render("<!-- begin if:yes -->A<!-- end if --><!-- begin if:zero -->B<!-- end if -->", vc));
    assertEquals("C", render("<!-- begin not:zero -->C<!-- end not --><!-- begin not:yes -->D<!-- end not -->", vc));
    // An ignore block drops its whole content.
    assertEquals("ab", render("a<!-- begin ignore:x -->${v}<!-- end ignore -->b", vc));
    assertEquals("in", render("<!-- begin context:nested -->${inner}<!-- end context -->", vc));
  }

  @Test
  public void varContextListsNumberTheirItemsAndSuffixNestedNames() {
    VarContext vc = new VarContext();
    vc.setVar("people", Arrays.asList(new Person("Ann", "a1", "a2"), new Person("Bob", "b1")));
    String out = render("<!-- begin list:people -->${index}/${seq}/${odd} ${name}:"
        + "<!-- begin list:tags -->${item1}.${seq1}<!-- end list -->;<!-- end list -->", vc);
    // index counts from 0 and seq from 1, and odd is true for the first item. The inner list's
    // names take the suffix 1 (item1, seq1), so the two levels don't clash.
    assertEquals("0/1/true Ann:a1.1a2.2;1/2/false Bob:b1.1;", out);
  }

  @Test
  public void simpleVarContextRendersTheSame() {
    SimpleVarContext vc = new SimpleVarContext();
    vc.setVar("v", "<x>");
    vc.setVar("yes", true);
    // The object's getters become top-level variables, so ${name} reads Ann.
    vc.setObject(new Person("Ann"));
    vc.createList("people", Arrays.asList(new Person("Bob"), new Person("Cy")));
    assertEquals("&lt;x&gt; Ann [] 0Bob 1Cy Y",
        render("${v} ${name} [${nothing}]<!-- begin list:people --> ${index}${name}<!-- end list -->"
            + "<!-- begin if:yes --> Y<!-- end if -->", vc));
    vc.setFormatter(new FormatTest.Upper());
    assertEquals(" BOB CY", render("<!-- begin list:people --> ${name!up}<!-- end list -->", vc));
  }

  @Test
  public void beginTagWithoutEndTagIsRefused() {
    try {
      render("<!-- begin list:people -->${name}", new VarContext());
      fail();
    } catch (TemplateException e) {
      // The error names the tag's variable, people, not the whole tag.
      assertEquals("Not found end tag of 'people'", e.getMessage());
    }
  }

}
