/*
 * Gives the PackingStaff row type the Excel reading used to parse staff spreadsheets.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.services.excelrepresentation.IExcelRepresentation;

import za.co.pelbeto.client.staff.PackingStaff;

public class ImportStaffExcelRow extends PackingStaff implements IExcelRepresentation
{

}
