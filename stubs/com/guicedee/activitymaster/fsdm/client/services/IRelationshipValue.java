// Stand-in for ActivityMaster FSDM's IRelationshipValue (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

/**
 * A link from a primary row to a secondary one, with the link's value
 */
public interface IRelationshipValue<P, S, V>
{
	S getSecondary();

	String getValue();
}
