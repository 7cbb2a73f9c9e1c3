// Stand-in for ActivityMaster FSDM's IResourceItem (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

public interface IResourceItem<J, Q> extends IResourceItemOps
{
}
