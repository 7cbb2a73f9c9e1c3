/*
 * Converts client-side staff, grader, session and timesheet objects to and from web DTOs through
 * MapStruct, which generates the implementation at build time. Conversions between time, string
 * and UUID values come from the inherited mapping interfaces. Timesheet results take two steps:
 * toResultsDTO flattens a PackingStaffTimesheet into a ResultsDTO, and toStaffResultsDTO or
 * toStaffBonusResultsDTO reshape that into staff-facing results. Collection methods delegate to
 * the single-item methods, and an after-mapping hook copies class names onto timesheet event
 * targets.
 */
package za.co.pelbeto.staff.server;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.server.services.StringCleanMappings;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.server.services.UUIDMappings;
import za.co.pelbeto.web.dto.GraderDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceItemDTO;
import za.co.pelbeto.web.dto.StaffBonusResultsDTO;
import za.co.pelbeto.web.dto.StaffDTO;
import za.co.pelbeto.web.dto.StaffMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.StaffResultsDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;
import za.co.pelbeto.web.dto.TimeSheetEventDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Mapper
public interface TypeMappings
		extends TimeMappings,StringCleanMappings,
		                UUIDMappings
{
	/**
	 * Mappers.getMapper loads the generated implementation, so callers use this shared constant
	 * instead of injecting a mapper.
	 */
	TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

	@Mappings({
			@Mapping(target = "missingGraderInformation", source = "missingGraderInformation")
	})
	StaffDTO toStaffDTO(PackingStaff staff);

	PackingStaff toStaff(StaffDTO staff);

	GraderDTO toGraderDTO(Grader grader);

	/**
	 * The generated code walks the set and calls toGraderDTO for each grader, so list order
	 * follows the set's iteration order.
	 */
	List<GraderDTO> toGraderDTOList(Set<Grader> grader);

	/**
	 * Every other property is matched by name; only the id and the full station name are renamed.
	 */
	@Mappings({
			@Mapping(target = "graderId", source = "id"),
			@Mapping(target = "lineName", source = "stationFullName")
	})
	StaffMissingGraderDetailsDTO toMissingGraderDetailsDTO(Grader grader);

	List<StaffMissingGraderDetailsDTO> toMissingGraderDetailsDTOList(Set<Grader> grader);

	/**
	 * Each equivalent feeds two targets: a weighedEkwEquivalent of 12.5 sets both
	 * staffWeighedEkwEquivalent and totalWeighedEkwEquivalent to 12.5, and the scanned value is
	 * copied the same way.
	 */
	@Mappings({
			@Mapping(target = "staffId", source = "packingSessionId"),
			@Mapping(target = "staffScannedCount", source = "totalScannedCount"),
			@Mapping(target = "staffScannedBonusCents", source = "scannedBonusCents"),
			@Mapping(target = "staffScannedBonusEKW", source = "scannedBonusEkw"),
			@Mapping(target = "staffScannedEkwEquivalent", source = "scannedEkwEquivalent"),
			@Mapping(target = "staffWeighedCount", source = "totalWeighedCount"),
			@Mapping(target = "staffWeighedBonusCents", source = "weighedBonusCents"),
			@Mapping(target = "staffWeighedBonusEKW", source = "weighedBonusEkw"),
			@Mapping(target = "staffWeighedEkwEquivalent", source = "weighedEkwEquivalent"),
			@Mapping(target = "totalWeighedEkwEquivalent", source = "weighedEkwEquivalent"),
			@Mapping(target = "totalScannedEkwEquivalent", source = "scannedEkwEquivalent")

	})
	StaffResultsDTO toStaffResultsDTO(ResultsDTO timesheet);
	/**
	 * Same renaming as toStaffResultsDTO but without the total equivalent fields.
	 */
	@Mappings({
			@Mapping(target = "staffId", source = "packingSessionId"),
			@Mapping(target = "staffScannedCount", source = "totalScannedCount"),
			@Mapping(target = "staffScannedBonusCents", source = "scannedBonusCents"),
			@Mapping(target = "staffScannedBonusEKW", source = "scannedBonusEkw"),
			@Mapping(target = "staffScannedEkwEquivalent", source = "scannedEkwEquivalent"),
			@Mapping(target = "staffWeighedCount", source = "totalWeighedCount"),
			@Mapping(target = "staffWeighedBonusCents", source = "weighedBonusCents"),
			@Mapping(target = "staffWeighedBonusEKW", source = "weighedBonusEkw"),
			@Mapping(target = "staffWeighedEkwEquivalent", source = "weighedEkwEquivalent"),


	})
	StaffBonusResultsDTO toStaffBonusResultsDTO(ResultsDTO timesheet);

	/**
	 * Barcode totals become the scanned fields and scale totals the weighed fields. Both the
	 * waste-percentage and weight-percentage targets read the same two percentage sources. The
	 * first-transaction times are derived by firstTime from the values of the scale and barcode
	 * result maps.
	 */
	@Mappings({
			// The generated code never sets packingSessionId here.
			@Mapping(target = "packingSessionId", ignore = true),
			@Mapping(target = "target", source = "targetEkw"),
			@Mapping(target = "scannedUnits", source = "barcodeTotalCount"),
			@Mapping(target = "scannedBoxes", source = "barcodeTotalBoxes"),
			@Mapping(target = "scannedPallets", source = "barcodeTotalPallets"),
			@Mapping(target = "scannedBonusEkw", source = "barcodeTotalBonusEkw"),
			@Mapping(target = "scannedEkwCount", source = "barcodeTotalEkwCount"),
			@Mapping(target = "scannedEkwEquivalent", source = "barcodeTotalEkwEquivalent"),
			@Mapping(target = "scannedBonusCents", source = "barcodeTotalBonusCents"),

			@Mapping(target = "weighedUnits", source = "scaleTotalCount"),
			@Mapping(target = "weighedBoxes", source = "scaleTotalBoxes"),
			@Mapping(target = "weighedPallets", source = "scaleTotalPallets"),
			@Mapping(target = "weighedBonusEkw", source = "scaleTotalBonusEkw"),
			@Mapping(target = "weighedEkwCount", source = "scaleTotalEkwCount"),
			@Mapping(target = "weighedEkwEquivalent", source = "scaleTotalEkwEquivalent"),
			@Mapping(target = "weighedBonusCents", source = "scaleTotalBonusCents"),
			@Mapping(target = "totalWasteCount", source = "wasteTotalCount"),
			@Mapping(target = "totalWasteWeight", source = "wasteTotalKg"),

			@Mapping(target = "wastePercentageScale", source = "scaleWastePercentage"),
			@Mapping(target = "wastePercentageBarcode", source = "barcodeWastePercentage"),
			@Mapping(target = "timeOfFirstWeighedTransaction", expression = "java(firstTime(timesheet.getScaleResults().values()))"),
			@Mapping(target = "timeOfFirstScannedTransaction", expression = "java(firstTime(timesheet.getBarcodeResults().values()))"),
			@Mapping(target = "weightPercentageScale", source = "scaleWastePercentage"),
			@Mapping(target = "weightPercentageBarcode", source = "barcodeWastePercentage")

	})
	ResultsDTO toResultsDTO(PackingStaffTimesheet timesheet);

	/**
	 * Writes the DTO's values into the given staff object and returns that same instance; id and
	 * enabled are excluded, so an update cannot change either of them.
	 */
	@Mappings({
			@Mapping(target = "id", ignore = true),
			@Mapping(target = "enabled", ignore = true)
	})
	PackingStaff updateStaff(@MappingTarget PackingStaff staff, StaffDTO dto);

	List<StaffDTO> toStaffDTOList(Collection<PackingStaff> staffList);

	List<StaffTimesheetDTO> toStaffTimeSheetEventDTOs(List<PackingStaffTimesheet> timesheets);

	/**
	 * The station number fills both resourceId and stationNumber, and the name becomes the title.
	 */
	@Mappings({
			@Mapping(target = "id", source = "id"),
			@Mapping(target = "title", source = "name"),
			@Mapping(target = "start", source = "startDateTime"),
			@Mapping(target = "end", source = "endDateTime"),
			@Mapping(target = "resourceId", source = "stationNumber"),
			@Mapping(target = "stationNumber", source = "stationNumber")
	})
	StaffTimesheetDTO toStaffTimeSheetEventDTO(PackingStaffTimesheet timesheet);

	/**
	 * Overloads: the SessionLine collection is mapped through toTimeSheetLineDTO, and the Station
	 * list through toTimeSheetResourceDTO, the single-station method whose return type matches.
	 */
	List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(Collection<SessionLine> lines);
	List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(List<Station> lines);

	/**
	 * Here a station's id is its station number, while toTimeSheetDTO uses the station's own id.
	 */
	@Mappings({
			@Mapping(target = "id", source = "stationNumber"),
			@Mapping(target = "groupName", source = "lineName"),
			@Mapping(target = "title", source = "stationName")
	})
	SessionTimeSheetResourceDTO toTimeSheetResourceDTO(Station sessionLine);

	/**
	 * The line name serves as both group name and title, and its stations become the children.
	 */
	@Mappings({
			@Mapping(target = "id", source = "id"),
			@Mapping(target = "groupName", source = "name"),
			@Mapping(target = "title", source = "name"),
			@Mapping(target = "children", source = "stations")
	})
	SessionTimeSheetResourceDTO toTimeSheetLineDTO(SessionLine sessionLine);

	@Mappings({
			@Mapping(target = "id", source = "id"),
			@Mapping(target = "groupName", source = "lineName"),
			@Mapping(target = "title", source = "stationName")
	})
	SessionTimeSheetResourceItemDTO toTimeSheetDTO(Station sessionLine);
	
	/**
	 * MapStruct calls this at the end of generated methods whose target is a TimeSheetEventDTO and
	 * whose source is a PackingStaffTimesheet. A null or empty class-name collection leaves the
	 * target's class names untouched.
	 */
	@AfterMapping
	default void applyAppliedClasses(@MappingTarget TimeSheetEventDTO target, PackingStaffTimesheet timesheet) {
		try {
			var classes = timesheet.getClassName();
			if (classes != null && !classes.isEmpty()) {
				// A new list is built so the DTO does not share the timesheet's collection.
				target.setClassNames(new java.util.ArrayList<>(classes));
			}
		} catch (Throwable ignored) {
			// Any failure while copying the classes is ignored
		}
	}
	
	/**
	 * @return the earliest first-transaction time of the totals, in the server's zone, or null
	 */
	default LocalDateTime firstTime(Collection<? extends Totals<?>> totals) {
		// Reads the first-weighed time from each totals entry, drops nulls and keeps the smallest
		// OffsetDateTime. For example, 08:00+02:00 and 07:30+02:00 give 07:30+02:00, which
		// convertToLocalDateTime then converts. An empty collection, or one with only null times,
		// passes null to the converter. The collection itself must not be null.
		return convertToLocalDateTime(totals.stream().map(Totals::getTimeOfFirstWeighedTransaction).filter(Objects::nonNull).min(OffsetDateTime::compareTo).orElse(null));
	}

	/**
	 * MapStruct can use this for Integer-to-List<String> properties. Null gives a new empty,
	 * mutable list; any other value gives an unmodifiable one-element list, so 42 becomes ["42"].
	 */
	default List<String> toStringList(Integer number) {
		if (number == null) {
			return new ArrayList<>();
		}
		return List.of("" + number);
	}
}
