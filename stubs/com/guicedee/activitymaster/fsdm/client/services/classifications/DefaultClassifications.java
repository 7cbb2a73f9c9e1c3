// Stand-in for ActivityMaster FSDM's DefaultClassifications (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum DefaultClassifications
{
	NoClassification
}
