// Stand-in for ActivityMaster FSDM's IdentificationTypes (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.classifications.types;

import lombok.Getter;

/**
 * The description is what the staff server's own SQL selects on (StaffService.loadStaffIds)
 */
@Getter
public enum IdentificationTypes
{
	IdentificationTypeUserName("An individuals username");

	private final String description;

	IdentificationTypes(String description)
	{
		this.description = description;
	}
}
