// Stand-in for ActivityMaster FSDM's relationship rows (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public class RelationshipValue<P, S, V> implements IRelationshipValue<P, S, V>
{
	private final S secondary;
	private final String value;
}
