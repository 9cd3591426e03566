/*
 * Fills Excel templates through UtilPoi.outexcel. The first test runs the shipped example through
 * main; the other two build a workbook in memory and fill it through fill(). The assertions show
 * the markers: ${} for values, formulas as well as text, $[list.field] for list cells, and
 * $|list:field| inserting a row per item, with cell types kept numeric, string or date.
 */
package quasarel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import quasarel.util.UtilPoi;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.junit.Test;

public class UtilPoiTest {

  static String text(HSSFSheet sheet, int row, int col) {
    return sheet.getRow(row).getCell(col).getStringCellValue();
  }

  /** The first sheet of wb, filled from root by outexcel. */
  static HSSFSheet fill(HSSFWorkbook wb, VarContext root) throws IOException {
    ByteArrayOutputStream template = new ByteArrayOutputStream();
    wb.write(template);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    UtilPoi.outexcel(root, new ByteArrayInputStream(template.toByteArray()), out);
    return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
  }

  @Test
  public void mainFillsTheShippedTemplate() throws Exception {
    // main reads its template relative to the working directory and writes
    // test/result/custjobout.xls there.
    UtilPoi.main(new String[0]);
    HSSFSheet s;
    try (FileInputStream is = new FileInputStream("test/result/custjobout.xls")) {
      s = new HSSFWorkbook(is).getSheetAt(0);
    }
    assertEquals("jobno002333", text(s, 0, 1));
    // A number filled into a cell keeps a numeric cell type, not text.
    assertEquals(Cell.CELL_TYPE_NUMERIC, s.getRow(2).getCell(1).getCellType());
    assertEquals("Job jobno002333 from 渠道一", text(s, 3, 0));
    // $| inserted two rows below row 5, $[ wrote into them
    assertEquals("code1|code2|code3", text(s, 5, 0) + "|" + text(s, 6, 0) + "|" + text(s, 7, 0));
    assertEquals("name1", text(s, 5, 1));
    assertEquals(Cell.CELL_TYPE_NUMERIC, s.getRow(7).getCell(1).getCellType());
    assertEquals("code1 code3", text(s, 8, 1) + " " + text(s, 8, 3));
    assertEquals("name2", text(s, 9, 2));
    assertEquals(Cell.CELL_TYPE_STRING, s.getRow(9).getCell(3).getCellType());
    assertEquals("End", text(s, 10, 0));
  }

  @Test
  public void formulasAndEmptyListsAreFilled() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet();
    // The placeholder sits inside a formula; with n = 21 the expected cached result is
    // VALUE("21")*2 = 42.
    sheet.createRow(0).createCell(0).setCellFormula("VALUE(\"${n}\")*2");
    sheet.createRow(1).createCell(0).setCellValue("$[none.code]");
    sheet.getRow(1).createCell(1).setCellValue("${when}");

    VarContext root = new VarContext();
    root.setVar("n", 21);
    root.setVar("when", new Date(0));
    // An empty list leaves its $[ ] cell as an empty string rather than the marker.
    root.setList("none", new ArrayList<>());
    HSSFSheet s = fill(wb, root);
    assertEquals(42.0, s.getRow(0).getCell(0).getNumericCellValue(), 0);
    assertEquals("", text(s, 1, 0));
    // A Date comes out as a date cell holding the same instant.
    assertEquals(new Date(0), s.getRow(1).getCell(1).getDateCellValue());
  }

  @Test
  public void twoInsertingMarkersOfOneRowFillTheSameNewRows() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet();
    // Both markers are on row 0, so three beans fill row 0 and two inserted rows, and End moves
    // from row 1 to row 3.
    sheet.createRow(0).createCell(0).setCellValue("$|beans:code|");
    sheet.getRow(0).createCell(1).setCellValue("$|beans:name|");
    sheet.createRow(1).createCell(0).setCellValue("End");

    VarContext root = new VarContext();
    root.setList("beans", Arrays.asList(new UtilPoi.CodeNameBean("c1", "n1"), new UtilPoi.CodeNameBean("c2", "n2"),
        new UtilPoi.CodeNameBean("c3", "n3")));
    HSSFSheet s = fill(wb, root);
    assertEquals("c1 n1|c2 n2|c3 n3|End", text(s, 0, 0) + " " + text(s, 0, 1) + "|" + text(s, 1, 0) + " "
        + text(s, 1, 1) + "|" + text(s, 2, 0) + " " + text(s, 2, 1) + "|" + text(s, 3, 0));
  }

}
