// Stand-in for ActivityMaster FSDM's IInvolvedParty (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

public interface IInvolvedParty<J, Q> extends IInvolvedPartyOps
{
}
