// Stand-in for ActivityMaster FSDM's IInvolvedPartyService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

public interface IInvolvedPartyService<J extends IInvolvedPartyService<J>> extends IInvolvedPartyServiceOps
{
}
