// Stand-in for ActivityMaster FSDM's IEnterprise (not served), written from this project's callers: opaque.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise;

public interface IEnterprise<J, Q>
{
}
