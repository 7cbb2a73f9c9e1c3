// Stand-in for ActivityMaster FSDM's NameTypes (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.classifications.types;

public enum NameTypes
{
	FirstNameType,
	SurnameType,
	CommonNameType,
	FullNameType,
	PreferredNameType
}
