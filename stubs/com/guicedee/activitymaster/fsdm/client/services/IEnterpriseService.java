// Stand-in for ActivityMaster FSDM's IEnterpriseService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

public interface IEnterpriseService<J extends IEnterpriseService<J>> extends IEnterpriseServiceOps
{
}
