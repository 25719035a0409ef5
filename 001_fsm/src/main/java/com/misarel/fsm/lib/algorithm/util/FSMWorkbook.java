/*
 * Extends the POI HSSF workbook so values can be written to cells with a format chosen by their
 * type. The constructor creates five cell styles owned by this workbook, and the setCellValue
 * overloads apply one of them before storing the value. The Object overload dispatches to the
 * typed ones, and missing values become text placeholders: _ for a null object and - for an absent
 * or sentinel time.
 */
package com.misarel.fsm.lib.algorithm.util;

import com.misarel.fsm.lib.flt.FlightTime;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class FSMWorkbook extends HSSFWorkbook
{
/**
 * Used only to register the custom d/hhmm format, which has no built-in index.
 */
private final HSSFDataFormat myFormat;
/**
 * Per instance, set by the constructor, so each workbook keeps its own text style. A
 * style made in one workbook should not be applied to cells of another.
 */
private HSSFCellStyle txtStyle;
/**
 * The remaining styles are a whole-number style, a day/hour-minute style, and plain date and time
 * styles that callers get through the two getters for use with the three-argument Calendar
 * overload.
 */
private HSSFCellStyle numStyle;
private HSSFCellStyle dteStyle;
private HSSFCellStyle regDateStyle;
private HSSFCellStyle regTimeStyle;

public FSMWorkbook()
{
super();
myFormat = createDataFormat();
txtStyle = createCellStyle();
txtStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
numStyle = createCellStyle();
numStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0"));
dteStyle = createCellStyle();
dteStyle.setDataFormat(myFormat.getFormat("d/hhmm"));
regDateStyle = createCellStyle();
regDateStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));
regTimeStyle = createCellStyle();
regTimeStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("h:mm"));
} //FSMWorkbook()

public HSSFCellStyle getRegDateStyle()
{
return regDateStyle;
} //getRegDateStyle

public HSSFCellStyle getRegTimeStyle()
{
return regTimeStyle;
} //getRegTimeStyle

public void setCellValue(HSSFCell cell, Object obj)
{
// The checks run in this order; null matches no instanceof test, so it reaches its own branch and
// is written as _, never reaching the Calendar overload's - placeholder.
if (obj instanceof Number) {
  setCellValue(cell, (Number)obj) ;
  } // if
else if (obj instanceof String) {
  setCellValue(cell, (String)obj) ;
  } // else if
else if (obj instanceof Calendar) {
  setCellValue(cell, (Calendar)obj) ;
  } // else if
else if (obj instanceof Date) {
  setCellValue(cell, (Date)obj) ;
  } // else if
else if (obj == null) {
  setCellValue(cell, "_") ;
  } // else if
else {
  setCellValue(cell, obj.toString()) ;
  } // else
} // setCellValue

public void setCellValue(HSSFCell cell, Calendar cal)
{
// Null or the FlightTime.BAD_TIME_IN_MILLIS sentinel is shown as the text - instead of a date.
if ((cal == null) || (cal.getTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS))
  {
  setCellValue(cell, "-");
  } //if
else
  {
  cell.setCellStyle(dteStyle);
  cell.setCellValue(cal);
  } //else
} //setCellValue(Calendar)

/**
 * Applies the same rule as the overload above, but with the caller's style, e.g. getRegDateStyle()
 * for m/d/yy.
 */
public void setCellValue(HSSFCell cell, Calendar cal, HSSFCellStyle style)
{
if ((cal == null) || (cal.getTimeInMillis() == FlightTime.BAD_TIME_IN_MILLIS))
  {
  setCellValue(cell, "-");
  } //if
else
  {
  cell.setCellStyle(style);
  cell.setCellValue(cal);
  } //else
} //setCellValue(Calendar, HSSFCellStyle)

public void setCellValue(HSSFCell cell, Date date)
{
// Unlike the Calendar overloads, there is no null or sentinel check here.
cell.setCellStyle(dteStyle);
cell.setCellValue(date);
} //setCellValue(Date)

public void setCellValue(HSSFCell cell, String str)
{
cell.setCellStyle(txtStyle);
cell.setCellValue(new HSSFRichTextString(str));
} //setCellValue(String)

public void setCellValue(HSSFCell cell, Number num)
{
// Compared by reference with CarrierReport.BAD_NUM_VALUE, so only that very object is written, as
// its toString text in the text style; any other number is stored as a double.
if (num == CarrierReport.BAD_NUM_VALUE) {
  setCellValue(cell, num.toString()) ;
  } // if
else {
  cell.setCellStyle(numStyle);
  cell.setCellValue(num.doubleValue());
  } // else
} // setCellValue
} //class FSMWorkbook
