/*
 * Fills an .xls template from a VarContext and writes out the result. outexcel visits every cell
 * of every sheet: it expands ${ text inside formulas and evaluates them, and replaces string-cell
 * markers with values. ${path} writes one typed value; $[list.prop] and $|list:prop| fill a list
 * downward, the latter inserting rows; $<list.prop> and $-list:prop- fill rightward, the latter
 * through TemplateParser; any other text containing ${ is rendered as a string. Values come from
 * UtilEl.getValue, and setCellValue writes them into cells that getCell creates as needed.
 */
package quasarel.util;

import quasarel.IETemplate;
import quasarel.IVarContext;
import quasarel.TemplateParser;
import quasarel.VarContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

public class UtilPoi {

	public static void outexcel(VarContext root, InputStream is, OutputStream fos) throws IOException {

		HSSFWorkbook wb = new HSSFWorkbook(is);
		FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();

		//循环单元表
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			HSSFSheet sheet = wb.getSheetAt(i);

			// rownum 从0开始　循环所有行
			for (int j = sheet.getFirstRowNum(); j <= sheet.getLastRowNum(); j++) {

				// getLastRowNum is read on every pass, so rows pushed down by a $| marker are
				// still visited at their new positions; missing rows are skipped.
				HSSFRow row = sheet.getRow(j);
				if (row == null) {
					continue;
				}
				// rows already inserted below this row by its $| markers
				int inserted = 0;
				// 循环行内单元格
				for (int k = row.getFirstCellNum(); k <= row.getLastCellNum(); k++) {
					// getLastCellNum is one past the last cell, so the final k and any gaps give
					// null, which both branches check.
					HSSFCell cell = row.getCell(k);
					if (cell != null && cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
						String formula = cell.getCellFormula();
						if (formula != null && formula.indexOf("${") > -1) {
							IETemplate tpl = new TemplateParser().parse(formula);
							formula = tpl.toString(root);
							cell.setCellFormula(formula);
						}
						// Runs for every formula cell, templated or not; POI replaces the formula
						// with its computed value, so the output holds results rather than
						// formulas.
						fe.evaluateInCell(cell);
					} else if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
						String cellvalue = cell.getRichStringCellValue().getString();
						HSSFCellStyle style = cell.getCellStyle();
						// A cell holding exactly one ${path} (the only ${ sits at the start, and
						// there is no ?) is read directly, so a Date or Number value keeps its
						// cell type. Anything else with ${ falls through to the text render
						// further down.
						if (cellvalue.lastIndexOf("${") == 0 && cellvalue.endsWith("}") && cellvalue.indexOf("?") == -1) {
							String varname = cellvalue.substring(2, cellvalue.length() - 1);
							Object value = UtilEl.getValue(root, varname);
							setCellValue(cell, value);
						} else if (cellvalue.startsWith("$[") && cellvalue.endsWith("]")) {//向下填充列表，写入已有行
							String varname = cellvalue.substring(2, cellvalue.length() - 1);
							// The marker needs a dot between list and property: $[beans.code]
							// reads list beans and the code of each element; without a dot,
							// substring throws.
							String listname = varname.substring(0, varname.indexOf("."));
							String listvar = varname.substring(varname.indexOf(".") + 1);

							// With no elements, one empty map is added to root's list, so the loop
							// runs once and overwrites the marker; later markers naming the same
							// list also see that element.
							List<IVarContext> list = root.getList(listname);
							if (list == null || list.size() == 0) {
								root.add2list(listname, new HashMap()); //加入一个空元素，至少保留一个
								list = root.getList(listname);
							}
							for (int m = 0; m < list.size(); m++) {
								IVarContext context = list.get(m);
								Object value = UtilEl.getValue(context, listvar);

								// Element m goes m rows down in the same column, overwriting
								// whatever is there and copying the marker's style.
								HSSFCell cell1 = getCell(sheet, j + m, k);
								cell1.setCellStyle(style);
								setCellValue(cell1, value);
							}
						} else if (cellvalue.startsWith("$|") && cellvalue.endsWith("|")) {//向下填充列表，插入新行
							String varname = cellvalue.substring(2, cellvalue.length() - 1);
							// Here list and property are split by a colon, as in $|beans:code|.
							String listname = varname.substring(0, varname.indexOf(":"));
							String listvar = varname.substring(varname.indexOf(":") + 1);

							List<IVarContext> list = root.getList(listname);
							if (list == null || list.size() == 0) {
								root.add2list(listname, new HashMap()); //加入一个空元素，至少保留一个
								list = root.getList(listname);
							}
							for (int m = 0; m < list.size(); m++) {
								IVarContext context = list.get(m);
								Object value = UtilEl.getValue(context, listvar);
								// E.g. three elements at row 5: row 5 takes the first, rows 6 and
								// 7 are inserted, and the former row 6 moves to 8. A later $| marker
								// of row 5 writes into the rows already inserted.
								if (m > inserted) {
									// Moves every row from j+m down by one, keeping their heights,
									// to free row j+m. inserted records the deepest row added, so
									// only a marker with a longer list inserts more.
									sheet.shiftRows(j + m, sheet.getLastRowNum(), 1, true, false);
									sheet.createRow(j + m);
									inserted = m;
								}
								HSSFCell cell1 = getCell(sheet, j + m, k);
								// Each filled row takes the height of the marker's row.
								cell1.getRow().setHeight(row.getHeight());
								cell1.setCellStyle(style);
								setCellValue(cell1, value);
							}
						} else if (cellvalue.startsWith("$<") && cellvalue.endsWith(">")) {//向右填充列表
							String varname = cellvalue.substring(2, cellvalue.length() - 1);
							String listname = varname.substring(0, varname.indexOf("."));
							String listvar = varname.substring(varname.indexOf(".") + 1);

							List<IVarContext> list = root.getList(listname);
							if (list == null || list.size() == 0) {
								root.add2list(listname, new HashMap()); //加入一个空元素，至少保留一个
								list = root.getList(listname);
							}
							for (int m = 0; m < list.size(); m++) {
								IVarContext context = list.get(m);
								Object value = UtilEl.getValue(context, listvar);

								// Element m goes m columns right in the marker's row, overwriting
								// existing cells.
								HSSFCell cell1 = getCell(sheet, j, k + m);
								cell1.setCellStyle(style);
								setCellValue(cell1, value);
							}
						} else if (cellvalue.startsWith("$-") && cellvalue.endsWith("-")) {//向右填充列表，按模板格式化
							String varname = cellvalue.substring(2, cellvalue.length() - 1);
							String listname = varname.substring(0, varname.indexOf(":"));
							String listvar = varname.substring(varname.indexOf(":") + 1);

							List<IVarContext> list = root.getList(listname);
							if (list == null || list.size() == 0) {
								root.add2list(listname, new HashMap()); //加入一个空元素，至少保留一个
								list = root.getList(listname);
							}

							// The template is parsed once as ${listvar} and rendered per element,
							// so every cell receives the rendered text as a string, never as a
							// date or number.
							IETemplate tpl = new TemplateParser().parse(new StringBuilder("${").append(listvar).append("}").toString());

							for (int m = 0; m < list.size(); m++) {
								IVarContext context = list.get(m);
								Object value = tpl.toString(context);
								HSSFCell cell1 = getCell(sheet, j, k + m);
								cell1.setCellStyle(style);
								setCellValue(cell1, value);
							}
						} else if (cellvalue.indexOf("${") != -1) {
							// Mixed text is rendered whole against root and stored as text.
							IETemplate tpl = new TemplateParser().parse(cellvalue);
							Object value = tpl.toString(root);
							setCellValue(cell, value);
						}
					}
				}
			}
		}

		// The output is flushed, but neither stream is closed here; the caller owns both.
		wb.write(fos);
		fos.flush();
	}

	/**
	 * Null clears the cell to empty text; Date keeps a date value, a Number is stored as a double,
	 * and anything else is stored through toString.
	 */
	private static void setCellValue(HSSFCell cell, Object value) {
		if (value == null) {
			cell.setCellValue(new HSSFRichTextString(""));
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else {
			cell.setCellValue(new HSSFRichTextString(value.toString()));
		}
	}

	/**
	 * A bean with getters, so UtilEl's property lookup can read code and name; main fills a list
	 * with it.
	 */
	public static class CodeNameBean {
		String code;
		Object name;

		public CodeNameBean(String code, Object name) {
			this.code = code;
			this.name = name;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public Object getName() {
			return name;
		}

		public void setName(Object name) {
			this.name = name;
		}

	}

	/**
	 * Returns the cell at the given position, creating the row and the cell when absent, so fills
	 * can reach past the sheet's used area.
	 */
	private static HSSFCell getCell(HSSFSheet sheet, int rownum, int colnum) {
		HSSFRow row = sheet.getRow(rownum);
		if (row == null) {
			row = sheet.createRow(rownum);
		}
		HSSFCell cell = row.getCell(colnum);
		if (cell == null) {
			cell = row.createCell(colnum);
		}
		return cell;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {

		// Demo: root holds map job and list beans, whose third name is a Date. The template is
		// read from, and the result written to, paths relative to the working directory.
		Map job = new HashMap();

		VarContext root = new VarContext();
		job.put("jobno", "jobno002333");
		job.put("channel", "渠道一");
		job.put("complaindate", new Date());
		root.setVar("job", job);
		List beans = new ArrayList();
		beans.add(new CodeNameBean("code1", "name1"));
		beans.add(new CodeNameBean("code2", "name2"));
		beans.add(new CodeNameBean("code3", new Date()));
		root.setList("beans", beans);

		outexcel(root, new FileInputStream("test/template/custjob.xls"), new FileOutputStream("test/result/custjobout.xls"));
	}

}
