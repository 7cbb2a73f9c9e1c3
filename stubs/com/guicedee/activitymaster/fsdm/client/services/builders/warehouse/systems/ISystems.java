// Stand-in for ActivityMaster FSDM's ISystems (not served), written from this project's callers: opaque.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems;

public interface ISystems<J, Q>
{
}
