// Stand-in for GuicedEE's IExcelRepresentation (not served), written from this project's callers.
package com.guicedee.services.excelrepresentation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads rows of an Excel sheet into objects: row 0 holds property names (matched to the type's properties
 * ignoring case), each later row becomes one object through the default mapper.
 */
public interface IExcelRepresentation
{
	default <T> List<T> fromExcel(InputStream in, Class<T> rowType, String sheetName) throws IOException
	{
		ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
		Map<String, String> propertyNames = new HashMap<>();
		for (BeanPropertyDefinition property : mapper.getDeserializationConfig()
		                                             .introspect(mapper.constructType(rowType))
		                                             .findProperties())
		{
			propertyNames.put(property.getName()
			                          .toLowerCase(Locale.ROOT), property.getName());
		}
		List<T> out = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(in))
		{
			Sheet sheet = workbook.getSheet(sheetName);
			if (sheet == null)
			{
				throw new IOException("No sheet named " + sheetName);
			}
			Row header = sheet.getRow(sheet.getFirstRowNum());
			if (header == null)
			{
				return out;
			}
			List<String> names = new ArrayList<>();
			for (int i = 0; i < header.getLastCellNum(); i++)
			{
				Object name = header.getCell(i) == null ? null : ExcelCells.value(header.getCell(i));
				String key = name == null ? null : name.toString()
				                                       .trim();
				names.add(key == null || key.isEmpty() ? null : propertyNames.getOrDefault(key.toLowerCase(Locale.ROOT), key));
			}
			for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++)
			{
				Row row = sheet.getRow(r);
				if (row == null)
				{
					continue;
				}
				Map<String, Object> values = new LinkedHashMap<>();
				for (int i = 0; i < names.size(); i++)
				{
					Object value = row.getCell(i) == null ? null : ExcelCells.value(row.getCell(i));
					if (names.get(i) != null && value != null)
					{
						values.put(names.get(i), value);
					}
				}
				if (!values.isEmpty())
				{
					out.add(mapper.convertValue(values, rowType));
				}
			}
		}
		return out;
	}
}

final class ExcelCells
{
	private ExcelCells()
	{
	}

	/**
	 * The cell's value: whole numbers as Integer, other numbers as Double, text, booleans; null when blank.
	 */
	static Object value(Cell cell)
	{
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type)
		{
			case NUMERIC:
				double d = cell.getNumericCellValue();
				if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
				{
					return (int) d;
				}
				return d;
			case STRING:
				return cell.getStringCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue();
			default:
				return null;
		}
	}
}
