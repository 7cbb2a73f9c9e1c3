// Stand-in for ActivityMaster FSDM's classification service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ClassificationService implements IClassificationService<ClassificationService>
{
	@Override
	public Uni<Void> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken)
	{
		String parentName = parent == null ? null : parent.toString();
		Uni<String> parentRow = parentName == null ? Uni.createFrom()
		                                                .nullItem() : Warehouse.classification(session, parentName, null);
		return parentRow.chain(() -> Warehouse.classification(session, classification.toString(), parentName))
		                .replaceWithVoid();
	}
}
