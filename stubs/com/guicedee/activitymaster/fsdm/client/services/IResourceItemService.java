// Stand-in for ActivityMaster FSDM's IResourceItemService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

public interface IResourceItemService<J extends IResourceItemService<J>> extends IResourceItemServiceOps
{
}
