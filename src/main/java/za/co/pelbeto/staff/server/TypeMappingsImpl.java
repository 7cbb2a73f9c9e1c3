/*
 * Converts between the staff, grader, station and timesheet model objects and the web DTOs, field
 * by field and in both directions for staff. Text fields mostly go through cleanString, and ids
 * and timestamps become strings. Every to… method returns null when given null. Each list mapper
 * sizes a new ArrayList to its input and calls the matching single-item mapper per element, so a
 * null element becomes a null entry. Timestamps go out through ISO_LOCAL_DATE_TIME and come back
 * through LocalDateTime.parse, which reads that same shape, so a value formatted here parses back.
 * The class has no fields, and updateStaff is the only method that changes an object it did not
 * create.
 */
package za.co.pelbeto.staff.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.client.staff.StaffMissingGraderDetails;
import za.co.pelbeto.web.dto.GraderDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceItemDTO;
import za.co.pelbeto.web.dto.StaffBonusResultsDTO;
import za.co.pelbeto.web.dto.StaffDTO;
import za.co.pelbeto.web.dto.StaffMissingGraderDetailsDTO;
import za.co.pelbeto.web.dto.StaffResultsDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

/**
 * Hand-written TypeMappings implementation; with no instance state, one instance can serve every
 * caller.
 */
public class TypeMappingsImpl implements TypeMappings {

    /**
     * Builds a StaffDTO from a staff entity. Most text goes through cleanString, while staffId,
     * rfid, the three station numbers, enabled and missingGraders are copied unchanged.
     */
    @Override
    public StaffDTO toStaffDTO(PackingStaff staff) {
        if (staff == null) {
            return null;
        }

        StaffDTO staffDTO = new StaffDTO();

        // The missing-grader entries are mapped one by one into a new DTO list, keeping their
        // order; a null source list leaves the DTO's list null.
        staffDTO.setMissingGraderInformation(staffMissingGraderDetailsListToStaffMissingGraderDetailsDTOList(staff.getMissingGraderInformation()));
        // The id and the last-modified time are written only when present, so a new, unsaved
        // entity yields a DTO with those two fields unset rather than a NullPointerException.
        if (staff.getLastModifiedDate() != null) {
            staffDTO.setLastModifiedDate(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(staff.getLastModifiedDate()));
        }
        if (staff.getId() != null) {
            staffDTO.setId(staff.getId().toString());
        }
        staffDTO.setStaffId(staff.getStaffId());
        staffDTO.setLastName(cleanString(staff.getLastName()));
        staffDTO.setUserName(cleanString(staff.getUserName()));
        staffDTO.setTitle(cleanString(staff.getTitle()));
        staffDTO.setFirstName(cleanString(staff.getFirstName()));
        staffDTO.setGender(cleanString(staff.getGender()));
        staffDTO.setRfid(staff.getRfid());
        staffDTO.setStartingStationNumber(staff.getStartingStationNumber());
        staffDTO.setCurrentStationNumber(staff.getCurrentStationNumber());
        staffDTO.setPreviousStationNumber(staff.getPreviousStationNumber());
        staffDTO.setRfTagString(cleanString(staff.getRfTagString()));
        staffDTO.setIdNumber(cleanString(staff.getIdNumber()));
        staffDTO.setContactNumber(cleanString(staff.getContactNumber()));
        staffDTO.setEmergencyContactNumber(cleanString(staff.getEmergencyContactNumber()));
        staffDTO.setEnabled(staff.getEnabled());
        staffDTO.setMissingGraders(staff.getMissingGraders());
        staffDTO.setFullName(cleanString(staff.getFullName()));

        return staffDTO;
    }

    /**
     * Reverse of toStaffDTO, building a new entity. The id string goes through cleanUUID, the
     * last-modified string is parsed back, and fullName is not copied onto the entity.
     */
    @Override
    public PackingStaff toStaff(StaffDTO staff) {
        if (staff == null) {
            return null;
        }

        PackingStaff packingStaff = new PackingStaff();

        packingStaff.setStaffId(staff.getStaffId());
        packingStaff.setRfTagString(cleanString(staff.getRfTagString()));
        packingStaff.setId(cleanUUID(staff.getId()));
        packingStaff.setLastName(cleanString(staff.getLastName()));
        packingStaff.setUserName(cleanString(staff.getUserName()));
        packingStaff.setTitle(cleanString(staff.getTitle()));
        packingStaff.setFirstName(cleanString(staff.getFirstName()));
        packingStaff.setGender(cleanString(staff.getGender()));
        packingStaff.setRfid(staff.getRfid());
        packingStaff.setStartingStationNumber(staff.getStartingStationNumber());
        packingStaff.setCurrentStationNumber(staff.getCurrentStationNumber());
        packingStaff.setPreviousStationNumber(staff.getPreviousStationNumber());
        packingStaff.setIdNumber(cleanString(staff.getIdNumber()));
        packingStaff.setContactNumber(cleanString(staff.getContactNumber()));
        packingStaff.setEmergencyContactNumber(cleanString(staff.getEmergencyContactNumber()));
        packingStaff.setEnabled(staff.getEnabled());
        // LocalDateTime.parse accepts the ISO local date-time form that toStaffDTO writes: a date,
        // the letter T, then a time. Any other text throws DateTimeParseException, and no entity
        // is returned.
        if (staff.getLastModifiedDate() != null) {
            packingStaff.setLastModifiedDate(LocalDateTime.parse(staff.getLastModifiedDate()));
        }
        packingStaff.setMissingGraders(staff.getMissingGraders());
        // The DTO entries are mapped into new StaffMissingGraderDetails objects; the entity does
        // not share the DTO's list.
        packingStaff.setMissingGraderInformation(staffMissingGraderDetailsDTOListToStaffMissingGraderDetailsList(staff.getMissingGraderInformation()));

        return packingStaff;
    }

    /**
     * Flattens a grader for the web. The seven standard weights, filter, display mode, style,
     * waste tare and signal are copied as is, and serial, module, firmware and station name are
     * cleaned.
     */
    @Override
    public GraderDTO toGraderDTO(Grader grader) {
        if (grader == null) {
            return null;
        }

        GraderDTO graderDTO = new GraderDTO();

        // The id and each of the four timestamps are set only when present; a missing one stays
        // unset instead of being formatted.
        if (grader.getId() != null) {
            graderDTO.setId(grader.getId().toString());
        }
        graderDTO.setGraderNumber(grader.getGraderNumber());
        graderDTO.setStationNumber(grader.getStationNumber());
        if (grader.getLastClearedTime() != null) {
            graderDTO.setLastClearedTime(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(grader.getLastClearedTime()));
        }
        if (grader.getLastStatsTime() != null) {
            graderDTO.setLastStatsTime(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(grader.getLastStatsTime()));
        }
        if (grader.getLastAckTime() != null) {
            graderDTO.setLastAckTime(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(grader.getLastAckTime()));
        }
        if (grader.getIdleSinceTime() != null) {
            graderDTO.setIdleSinceTime(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(grader.getIdleSinceTime()));
        }
        graderDTO.setStandardWeight1(grader.getStandardWeight1());
        graderDTO.setStandardWeight2(grader.getStandardWeight2());
        graderDTO.setStandardWeight3(grader.getStandardWeight3());
        graderDTO.setStandardWeight4(grader.getStandardWeight4());
        graderDTO.setStandardWeight5(grader.getStandardWeight5());
        graderDTO.setStandardWeight6(grader.getStandardWeight6());
        graderDTO.setStandardWeight7(grader.getStandardWeight7());
        graderDTO.setFilter(grader.getFilter());
        graderDTO.setStatsDisplayMode(grader.getStatsDisplayMode());
        graderDTO.setStyle(grader.getStyle());
        graderDTO.setWasteTare(grader.getWasteTare());
        graderDTO.setSignal(grader.getSignal());
        graderDTO.setSerial(cleanString(grader.getSerial()));
        graderDTO.setModule(cleanString(grader.getModule()));
        graderDTO.setFirmware(cleanString(grader.getFirmware()));
        graderDTO.setEnabled(grader.isEnabled());
        graderDTO.setSelected(grader.isSelected());
        // Status travels as its enum constant name, so the web side sees the constant's exact
        // spelling; a null status leaves the field unset.
        if (grader.getStatus() != null) {
            graderDTO.setStatus(grader.getStatus().name());
        }
        // Each cast narrows a message counter to int, so a count outside the int range does not
        // keep its value in the DTO.
        graderDTO.setMessagesReceived((int)(grader.getMessagesReceived()));
        graderDTO.setMessagesSuccess((int)(grader.getMessagesSuccess()));
        graderDTO.setMessagesFailed((int)(grader.getMessagesFailed()));
        graderDTO.setMessagesCorrupt((int)(grader.getMessagesCorrupt()));
        // The three rates are taken as the grader reports them; nothing here recomputes them from
        // the counters above.
        graderDTO.setSuccessRate(grader.getSuccessRate());
        graderDTO.setFailureRate(grader.getFailureRate());
        graderDTO.setSuccessToFailRatio(grader.getSuccessToFailRatio());
        graderDTO.setStationFullName(cleanString(grader.getStationFullName()));

        return graderDTO;
    }

    /**
     * The result follows the set's iteration order, which a hash-based set does not define, so any
     * ordering has to be applied afterwards.
     */
    @Override
    public List<GraderDTO> toGraderDTOList(Set<Grader> graderList) {
        if (graderList == null) {
            return null;
        }

        List<GraderDTO> list = new ArrayList<>(graderList.size());
        for (Grader grader : graderList) {
            list.add(toGraderDTO(grader));
        }

        return list;
    }

    /**
     * Builds a missing-grader entry directly from a grader. The station's full name is used as the
     * line name, status is the enum name, and lineId and note are left unset.
     */
    @Override
    public StaffMissingGraderDetailsDTO toMissingGraderDetailsDTO(Grader grader) {
        if (grader == null) {
            return null;
        }

        StaffMissingGraderDetailsDTO staffMissingGraderDetailsDTO = new StaffMissingGraderDetailsDTO();

        staffMissingGraderDetailsDTO.setGraderId(grader.getId());
        staffMissingGraderDetailsDTO.setLineName(cleanString(grader.getStationFullName()));
        // The station number is set only when the grader has one; otherwise the DTO keeps its own
        // default.
        if (grader.getStationNumber() != null) {
            staffMissingGraderDetailsDTO.setStationNumber(grader.getStationNumber());
        }
        staffMissingGraderDetailsDTO.setGraderNumber(grader.getGraderNumber());
        if (grader.getStatus() != null) {
            staffMissingGraderDetailsDTO.setStatus(grader.getStatus().name());
        }

        return staffMissingGraderDetailsDTO;
    }

    /**
     * Same per-element pattern as toGraderDTOList, including the set's iteration order.
     */
    @Override
    public List<StaffMissingGraderDetailsDTO> toMissingGraderDetailsDTOList(Set<Grader> graderLlist) {
        if (graderLlist == null) {
            return null;
        }

        List<StaffMissingGraderDetailsDTO> list = new ArrayList<>(graderLlist.size());
        for (Grader grader : graderLlist) {
            list.add(toMissingGraderDetailsDTO(grader));
        }

        return list;
    }

    /**
     * Copies session results into a staff results DTO, with the staff id field receiving the
     * packing session id. Counts appear twice. staffScannedCount and staffWeighedCount hold the
     * totals as doubles under a null guard, while the total fields keep the original values. For
     * example, a scanned total of 12 gives 12.0 and 12.
     */
    @Override
    public StaffResultsDTO toStaffResultsDTO(ResultsDTO results) {
        if (results == null) {
            return null;
        }

        StaffResultsDTO staffResultsDTO = new StaffResultsDTO();

        staffResultsDTO.setStaffId(cleanString(results.getPackingSessionId()));
        if (results.getTotalScannedCount() != null) {
            staffResultsDTO.setStaffScannedCount(results.getTotalScannedCount().doubleValue());
        }
        staffResultsDTO.setStaffScannedBonusCents(results.getScannedBonusCents());
        staffResultsDTO.setStaffScannedBonusEKW(results.getScannedBonusEkw());
        staffResultsDTO.setStaffScannedEkwEquivalent(results.getScannedEkwEquivalent());
        if (results.getTotalWeighedCount() != null) {
            staffResultsDTO.setStaffWeighedCount(results.getTotalWeighedCount().doubleValue());
        }
        staffResultsDTO.setStaffWeighedBonusCents(results.getWeighedBonusCents());
        staffResultsDTO.setStaffWeighedBonusEKW(results.getWeighedBonusEkw());
        staffResultsDTO.setStaffWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        // Staff and total EKW equivalents are both filled from the same source value, so the two
        // always match in this DTO.
        staffResultsDTO.setTotalWeighedEkwEquivalent(results.getWeighedEkwEquivalent());
        staffResultsDTO.setTotalScannedEkwEquivalent(results.getScannedEkwEquivalent());
        staffResultsDTO.setTotalWeighedCount(results.getTotalWeighedCount());
        staffResultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        staffResultsDTO.setScannedUnits(results.getScannedUnits());
        staffResultsDTO.setScannedBoxes(results.getScannedBoxes());
        staffResultsDTO.setScannedPallets(results.getScannedPallets());

        // Each of the five list properties is appended to the new DTO's own list, in source order.
        // This happens only when that list exists on the DTO and the source list is non-null;
        // otherwise it is skipped without error. Raw List types mean the element types are not
        // checked here.
        if (staffResultsDTO.getAllImportAnnotations() != null) {
            List allImportAnnotations = results.getAllImportAnnotations();
            if (allImportAnnotations != null) {
                staffResultsDTO.getAllImportAnnotations().addAll(allImportAnnotations);
            }
        }
        if (staffResultsDTO.getAllFields() != null) {
            List allFields = results.getAllFields();
            if (allFields != null) {
                staffResultsDTO.getAllFields().addAll(allFields);
            }
        }
        if (staffResultsDTO.getAllConstructorParameters() != null) {
            List allConstructorParameters = results.getAllConstructorParameters();
            if (allConstructorParameters != null) {
                staffResultsDTO.getAllConstructorParameters().addAll(allConstructorParameters);
            }
        }
        if (staffResultsDTO.getAllConstructorBodies() != null) {
            List allConstructorBodies = results.getAllConstructorBodies();
            if (allConstructorBodies != null) {
                staffResultsDTO.getAllConstructorBodies().addAll(allConstructorBodies);
            }
        }
        if (staffResultsDTO.getComponentReferences() != null) {
            List componentReferences = results.getComponentReferences();
            if (componentReferences != null) {
                staffResultsDTO.getComponentReferences().addAll(componentReferences);
            }
        }

        return staffResultsDTO;
    }

    /**
     * Same per-staff fields as toStaffResultsDTO but without the total EKW equivalents or the five
     * extra lists.
     */
    @Override
    public StaffBonusResultsDTO toStaffBonusResultsDTO(ResultsDTO results) {
        if (results == null) {
            return null;
        }

        StaffBonusResultsDTO staffBonusResultsDTO = new StaffBonusResultsDTO();

        staffBonusResultsDTO.setStaffId(cleanString(results.getPackingSessionId()));
        if (results.getTotalScannedCount() != null) {
            staffBonusResultsDTO.setStaffScannedCount(results.getTotalScannedCount().doubleValue());
        }
        staffBonusResultsDTO.setStaffScannedBonusCents(results.getScannedBonusCents());
        staffBonusResultsDTO.setStaffScannedBonusEKW(results.getScannedBonusEkw());
        staffBonusResultsDTO.setStaffScannedEkwEquivalent(results.getScannedEkwEquivalent());
        if (results.getTotalWeighedCount() != null) {
            staffBonusResultsDTO.setStaffWeighedCount(results.getTotalWeighedCount().doubleValue());
        }
        staffBonusResultsDTO.setStaffWeighedBonusCents(results.getWeighedBonusCents());
        staffBonusResultsDTO.setStaffWeighedBonusEKW(results.getWeighedBonusEkw());
        staffBonusResultsDTO.setStaffWeighedEkwEquivalent(results.getWeighedEkwEquivalent());

        // totalWeighedCount is stored as a double under a null guard, while totalScannedCount on
        // the next line goes across unconverted and may be null.
        if (results.getTotalWeighedCount() != null) {
            staffBonusResultsDTO.setTotalWeighedCount(results.getTotalWeighedCount().doubleValue());
        }
        staffBonusResultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        staffBonusResultsDTO.setScannedUnits(results.getScannedUnits());
        staffBonusResultsDTO.setScannedBoxes(results.getScannedBoxes());
        staffBonusResultsDTO.setScannedPallets(results.getScannedPallets());

        return staffBonusResultsDTO;
    }

    /**
     * Builds session results from one timesheet. Barcode totals fill the scanned fields, scale
     * totals fill the weighed fields, and waste totals and percentages are copied beside them.
     */
    @Override
    public ResultsDTO toResultsDTO(PackingStaffTimesheet results) {
        if (results == null) {
            return null;
        }

        ResultsDTO resultsDTO = new ResultsDTO();

        resultsDTO.setTarget(results.getTargetEkw());
        resultsDTO.setScannedUnits(results.getBarcodeTotalCount());
        resultsDTO.setScannedBoxes(results.getBarcodeTotalBoxes());
        resultsDTO.setScannedPallets(results.getBarcodeTotalPallets());
        resultsDTO.setScannedBonusEkw(results.getBarcodeTotalBonusEkw());
        resultsDTO.setScannedEkwCount(results.getBarcodeTotalEkwCount());
        resultsDTO.setScannedEkwEquivalent(results.getBarcodeTotalEkwEquivalent());
        resultsDTO.setScannedBonusCents(results.getBarcodeTotalBonusCents());
        resultsDTO.setWeighedUnits(results.getScaleTotalCount());
        resultsDTO.setWeighedBoxes(results.getScaleTotalBoxes());
        resultsDTO.setWeighedPallets(results.getScaleTotalPallets());
        resultsDTO.setWeighedBonusEkw(results.getScaleTotalBonusEkw());
        resultsDTO.setWeighedEkwCount(results.getScaleTotalEkwCount());
        resultsDTO.setWeighedEkwEquivalent(results.getScaleTotalEkwEquivalent());
        resultsDTO.setWeighedBonusCents(results.getScaleTotalBonusCents());
        // The waste count is cast to int, so a count beyond the int range loses its value.
        resultsDTO.setTotalWasteCount((int) results.getWasteTotalCount());
        resultsDTO.setTotalWasteWeight(results.getWasteTotalKg());
        resultsDTO.setWastePercentageScale(results.getScaleWastePercentage());
        resultsDTO.setWastePercentageBarcode(results.getBarcodeWastePercentage());
        // getScaleResults and getBarcodeResults must return non-null maps, since values() is
        // called on them directly. firstTime turns each map's values into the time stored on the
        // DTO.
        resultsDTO.setTimeOfFirstWeighedTransaction(firstTime(results.getScaleResults().values()));
        resultsDTO.setTimeOfFirstScannedTransaction(firstTime(results.getBarcodeResults().values()));
        resultsDTO.setWeightPercentageScale(results.getScaleWastePercentage());
        resultsDTO.setWeightPercentageBarcode(results.getBarcodeWastePercentage());
        resultsDTO.setTotalScannedCount(results.getTotalScannedCount());
        // Like the waste count, the weighed total is narrowed to int by this cast.
        resultsDTO.setTotalWeighedCount((int) results.getTotalWeighedCount());
        resultsDTO.setTotalScannedWeight(results.getTotalScannedWeight());
        resultsDTO.setTotalWeighedWeight(results.getTotalWeighedWeight());

        return resultsDTO;
    }

    /**
     * Overwrites an existing entity in place from a DTO and returns that same entity. A null DTO
     * returns the entity untouched, but a null entity with a non-null DTO throws
     * NullPointerException at the first setter. The id, enabled flag and full name are not copied,
     * so the entity keeps its own.
     */
    @Override
    public PackingStaff updateStaff(PackingStaff staff, StaffDTO staffDTO) {
        if (staffDTO == null) {
            return staff;
        }

        staff.setStaffId(staffDTO.getStaffId());
        staff.setRfTagString(cleanString(staffDTO.getRfTagString()));
        staff.setLastName(cleanString(staffDTO.getLastName()));
        staff.setUserName(cleanString(staffDTO.getUserName()));
        staff.setTitle(cleanString(staffDTO.getTitle()));
        staff.setFirstName(cleanString(staffDTO.getFirstName()));
        staff.setGender(cleanString(staffDTO.getGender()));
        staff.setRfid(staffDTO.getRfid());
        staff.setStartingStationNumber(staffDTO.getStartingStationNumber());
        staff.setCurrentStationNumber(staffDTO.getCurrentStationNumber());
        staff.setPreviousStationNumber(staffDTO.getPreviousStationNumber());
        staff.setIdNumber(cleanString(staffDTO.getIdNumber()));
        staff.setContactNumber(cleanString(staffDTO.getContactNumber()));
        staff.setEmergencyContactNumber(cleanString(staffDTO.getEmergencyContactNumber()));

        // A null date in the DTO clears the stored date, so afterwards the entity's date always
        // matches the DTO's, present or absent.
        if (staffDTO.getLastModifiedDate() != null) {
            staff.setLastModifiedDate(LocalDateTime.parse(staffDTO.getLastModifiedDate()));
        } else {
            staff.setLastModifiedDate(null);
        }
        staff.setMissingGraders(staffDTO.getMissingGraders());
        // When the entity already has a list, it is cleared and refilled in place, so the same
        // list instance stays attached to the entity. For example, an existing list of three
        // entries and a DTO list of two leave that instance holding the two new entries. A null
        // DTO list replaces it with null instead.
        if (staff.getMissingGraderInformation() != null) {
            List<StaffMissingGraderDetails> list = staffMissingGraderDetailsDTOListToStaffMissingGraderDetailsList(staffDTO.getMissingGraderInformation());
            if (list != null) {
                staff.getMissingGraderInformation().clear();
                staff.getMissingGraderInformation().addAll(list);
            } else {
                staff.setMissingGraderInformation(null);
            }
        } else {
            // With no existing list, a new list is attached only if the DTO has one; if both are
            // null, the field stays null.
            List<StaffMissingGraderDetails> list = staffMissingGraderDetailsDTOListToStaffMissingGraderDetailsList(staffDTO.getMissingGraderInformation());
            if (list != null) {
                staff.setMissingGraderInformation(list);
            }
        }

        return staff;
    }

    /**
     * Output order follows the collection's iterator; a null entry in the collection yields a null
     * DTO.
     */
    @Override
    public List<StaffDTO> toStaffDTOList(Collection<PackingStaff> staffCollection) {
        if (staffCollection == null) {
            return null;
        }

        List<StaffDTO> list = new ArrayList<>(staffCollection.size());
        for (PackingStaff staff : staffCollection) {
            list.add(toStaffDTO(staff));
        }

        return list;
    }

    /**
     * Maps each timesheet in list order through toStaffTimeSheetEventDTO.
     */
    @Override
    public List<StaffTimesheetDTO> toStaffTimeSheetEventDTOs(List<PackingStaffTimesheet> timesheet) {
        if (timesheet == null) {
            return null;
        }

        List<StaffTimesheetDTO> list = new ArrayList<>(timesheet.size());
        for (PackingStaffTimesheet packingStaffTimesheet : timesheet) {
            list.add(toStaffTimeSheetEventDTO(packingStaffTimesheet));
        }

        return list;
    }

    /**
     * Turns a timesheet into an event DTO. Title and name both take the cleaned timesheet name,
     * and start and end go through convertToLocalDateTime. The station number is kept both as is
     * and as the resourceId list built by toStringList.
     */
    @Override
    public StaffTimesheetDTO toStaffTimeSheetEventDTO(PackingStaffTimesheet timesheet) {
        if (timesheet == null) {
            return null;
        }

        StaffTimesheetDTO staffTimesheetDTO = new StaffTimesheetDTO();

        if (timesheet.getId() != null) {
            staffTimesheetDTO.setId(timesheet.getId().toString());
        }
        staffTimesheetDTO.setTitle(cleanString(timesheet.getName()));
        staffTimesheetDTO.setStart(convertToLocalDateTime(timesheet.getStartDateTime()));
        staffTimesheetDTO.setEnd(convertToLocalDateTime(timesheet.getEndDateTime()));
        staffTimesheetDTO.setResourceId(toStringList(timesheet.getStationNumber()));
        staffTimesheetDTO.setStationNumber(timesheet.getStationNumber());
        staffTimesheetDTO.setBackgroundColor(cleanString(timesheet.getBackgroundColor()));
        staffTimesheetDTO.setName(cleanString(timesheet.getName()));
        staffTimesheetDTO.setPackingSessionId(timesheet.getPackingSessionId());
        staffTimesheetDTO.setStaffMemberNumber(timesheet.getStaffMemberNumber());

        // applyAppliedClasses runs after every other field is set, so nothing it writes on the DTO
        // is overwritten by the setters above.
        applyAppliedClasses(staffTimesheetDTO, timesheet);

        return staffTimesheetDTO;
    }

    /**
     * Builds one grouped resource per session line, each carrying its stations as children.
     * Because overloads are chosen by static type, a Collection of SessionLine picks this method
     * and a List of Station picks the next.
     */
    @Override
    public List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(Collection<SessionLine> stations) {
        if (stations == null) {
            return null;
        }

        List<SessionTimeSheetResourceDTO> list = new ArrayList<>(stations.size());
        for (SessionLine sessionLine : stations) {
            list.add(toTimeSheetLineDTO(sessionLine));
        }

        return list;
    }

    /**
     * Builds one flat resource per station, keyed by station number rather than by station id.
     */
    @Override
    public List<SessionTimeSheetResourceDTO> toTimeSheetListDTO(List<Station> plcStations) {
        if (plcStations == null) {
            return null;
        }

        List<SessionTimeSheetResourceDTO> list = new ArrayList<>(plcStations.size());
        for (Station station : plcStations) {
            list.add(toTimeSheetResourceDTO(station));
        }

        return list;
    }

    /**
     * The id is the station number as text, so station 7 gives "7"; with no number, the id stays
     * unset. The group name is the line name and the title is the station name.
     */
    @Override
    public SessionTimeSheetResourceDTO toTimeSheetResourceDTO(Station station) {
        if (station == null) {
            return null;
        }

        SessionTimeSheetResourceDTO sessionTimeSheetResourceDTO = new SessionTimeSheetResourceDTO();

        if (station.getStationNumber() != null) {
            sessionTimeSheetResourceDTO.setId(String.valueOf(station.getStationNumber()));
        }
        sessionTimeSheetResourceDTO.setGroupName(cleanString(station.getLineName()));
        sessionTimeSheetResourceDTO.setTitle(cleanString(station.getStationName()));

        return sessionTimeSheetResourceDTO;
    }

    /**
     * Line-level resource. Its id is the line's id string, its group name and title are both the
     * line name, and its children are the line's stations mapped through toTimeSheetDTO. A null
     * station list gives null children, and an empty list gives an empty one.
     */
    @Override
    public SessionTimeSheetResourceDTO toTimeSheetLineDTO(SessionLine sessionLine) {
        if (sessionLine == null) {
            return null;
        }

        SessionTimeSheetResourceDTO sessionTimeSheetResourceDTO = new SessionTimeSheetResourceDTO();

        if (sessionLine.getId() != null) {
            sessionTimeSheetResourceDTO.setId(sessionLine.getId().toString());
        }
        sessionTimeSheetResourceDTO.setGroupName(cleanString(sessionLine.getName()));
        sessionTimeSheetResourceDTO.setTitle(cleanString(sessionLine.getName()));
        sessionTimeSheetResourceDTO.setChildren(stationListToSessionTimeSheetResourceItemDTOList(sessionLine.getStations()));

        return sessionTimeSheetResourceDTO;
    }

    /**
     * Child item under a line resource. Unlike toTimeSheetResourceDTO, its id is the station's id
     * string, not its station number, so ids from the two methods do not refer to the same thing.
     */
    @Override
    public SessionTimeSheetResourceItemDTO toTimeSheetDTO(Station station) {
        if (station == null) {
            return null;
        }

        SessionTimeSheetResourceItemDTO sessionTimeSheetResourceItemDTO = new SessionTimeSheetResourceItemDTO();

        if (station.getId() != null) {
            sessionTimeSheetResourceItemDTO.setId(station.getId().toString());
        }
        sessionTimeSheetResourceItemDTO.setGroupName(cleanString(station.getLineName()));
        sessionTimeSheetResourceItemDTO.setTitle(cleanString(station.getStationName()));

        return sessionTimeSheetResourceItemDTO;
    }

    /**
     * Copies the seven missing-grader fields one to one, passing line name, status and note
     * through cleanString. Status is already text here, unlike the grader enum in
     * toMissingGraderDetailsDTO.
     */
    protected StaffMissingGraderDetailsDTO staffMissingGraderDetailsToStaffMissingGraderDetailsDTO(StaffMissingGraderDetails staffMissingGraderDetails) {
        if (staffMissingGraderDetails == null) {
            return null;
        }

        StaffMissingGraderDetailsDTO staffMissingGraderDetailsDTO = new StaffMissingGraderDetailsDTO();

        staffMissingGraderDetailsDTO.setStationNumber(staffMissingGraderDetails.getStationNumber());
        staffMissingGraderDetailsDTO.setGraderId(staffMissingGraderDetails.getGraderId());
        staffMissingGraderDetailsDTO.setGraderNumber(staffMissingGraderDetails.getGraderNumber());
        staffMissingGraderDetailsDTO.setLineId(staffMissingGraderDetails.getLineId());
        staffMissingGraderDetailsDTO.setLineName(cleanString(staffMissingGraderDetails.getLineName()));
        staffMissingGraderDetailsDTO.setStatus(cleanString(staffMissingGraderDetails.getStatus()));
        staffMissingGraderDetailsDTO.setNote(cleanString(staffMissingGraderDetails.getNote()));

        return staffMissingGraderDetailsDTO;
    }

    /**
     * Used by toStaffDTO. Builds a new list in the same order, with a null entry staying null.
     */
    protected List<StaffMissingGraderDetailsDTO> staffMissingGraderDetailsListToStaffMissingGraderDetailsDTOList(List<StaffMissingGraderDetails> list) {
        if (list == null) {
            return null;
        }

        List<StaffMissingGraderDetailsDTO> list1 = new ArrayList<>(list.size());
        for (StaffMissingGraderDetails staffMissingGraderDetails : list) {
            list1.add(staffMissingGraderDetailsToStaffMissingGraderDetailsDTO(staffMissingGraderDetails));
        }

        return list1;
    }

    /**
     * Inverse of the DTO mapping above, with the same seven fields and the same three cleaned
     * strings.
     */
    protected StaffMissingGraderDetails staffMissingGraderDetailsDTOToStaffMissingGraderDetails(StaffMissingGraderDetailsDTO staffMissingGraderDetailsDTO) {
        if (staffMissingGraderDetailsDTO == null) {
            return null;
        }

        StaffMissingGraderDetails staffMissingGraderDetails = new StaffMissingGraderDetails();

        staffMissingGraderDetails.setStationNumber(staffMissingGraderDetailsDTO.getStationNumber());
        staffMissingGraderDetails.setGraderId(staffMissingGraderDetailsDTO.getGraderId());
        staffMissingGraderDetails.setGraderNumber(staffMissingGraderDetailsDTO.getGraderNumber());
        staffMissingGraderDetails.setLineId(staffMissingGraderDetailsDTO.getLineId());
        staffMissingGraderDetails.setLineName(cleanString(staffMissingGraderDetailsDTO.getLineName()));
        staffMissingGraderDetails.setStatus(cleanString(staffMissingGraderDetailsDTO.getStatus()));
        staffMissingGraderDetails.setNote(cleanString(staffMissingGraderDetailsDTO.getNote()));

        return staffMissingGraderDetails;
    }

    /**
     * Used by toStaff and updateStaff. A null list maps to null, which updateStaff relies on to
     * decide whether to clear the entity's list or replace it.
     */
    protected List<StaffMissingGraderDetails> staffMissingGraderDetailsDTOListToStaffMissingGraderDetailsList(List<StaffMissingGraderDetailsDTO> list) {
        if (list == null) {
            return null;
        }

        List<StaffMissingGraderDetails> list1 = new ArrayList<>(list.size());
        for (StaffMissingGraderDetailsDTO staffMissingGraderDetailsDTO : list) {
            list1.add(staffMissingGraderDetailsDTOToStaffMissingGraderDetails(staffMissingGraderDetailsDTO));
        }

        return list1;
    }

    /**
     * Accepts the wildcard-typed station list that toTimeSheetLineDTO passes in and maps each
     * station, in order, through toTimeSheetDTO.
     */
    protected List<SessionTimeSheetResourceItemDTO> stationListToSessionTimeSheetResourceItemDTOList(List<Station<?>> list) {
        if (list == null) {
            return null;
        }

        List<SessionTimeSheetResourceItemDTO> list1 = new ArrayList<>(list.size());
        for (Station<?> station : list) {
            list1.add(toTimeSheetDTO(station));
        }

        return list1;
    }
}
