/*
 * Resolves a pack shed's list of session metadata. A shed with no resource item id yields a copy
 * of its own raw list. Otherwise the item's bytes are loaded and parsed as a JSON list with the
 * default object mapper. A NoResultException anywhere in that chain falls back to the shed's own
 * list. The current session is the first entry flagged system, in list order.
 */
package za.co.pelbeto.server.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.unchecked.Unchecked;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Reads a pack shed's session list from its resource item (sessionMetaDataResourceItemID), else from the shed itself
 */
@Singleton
@Log4j2
public class SessionMetaDataService implements ISessionMetaDataService
{
	@Inject
	private IResourceItemService<?> resourceItemService;

	@Override
	public Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
	{
		if (packingShed.getSessionMetaDataResourceItemID() == null)
		{
			return Uni.createFrom()
			          .item(() -> inline(packingShed));
		}
		// Unchecked lets read's IOException fail the Uni; only NoResultException is recovered, so
		// a parse error still reaches the caller.
		return resourceItemService.findByUUID(session, packingShed.getSessionMetaDataResourceItemID())
		                          .chain(item -> item.getData(session))
		                          .map(Unchecked.function(SessionMetaDataService::read))
		                          .onFailure(NoResultException.class)
		                          .recoverWithItem(() -> {
			                          log.debug("No session list item for pack shed {}, using its own list", packingShed.getName());
			                          return inline(packingShed);
		                          });
	}

	@Override
	public Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed)
	{
		// No system entry gives a null item, not a failure; if several entries are flagged, the
		// first one wins.
		return getPackingShedSessionMetaData(session, packingShed).map(list -> list.stream()
		                                                                            .filter(PackingSessionMetaDataDTO::isSystem)
		                                                                            .findFirst()
		                                                                            .orElse(null));
	}

	private static List<PackingSessionMetaDataDTO> read(byte[] data) throws IOException
	{
		// Null or zero-length data gives an empty list instead of a parse error.
		if (data == null || data.length == 0)
		{
			return new ArrayList<>();
		}
		return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
		                    .readValue(data, new TypeReference<List<PackingSessionMetaDataDTO>>()
		                    {
		                    });
	}

	private static List<PackingSessionMetaDataDTO> inline(PackingShed<?> packingShed)
	{
		// A null raw list gives an empty list; otherwise a new list is returned, so callers can
		// change it without touching the shed's list.
		return packingShed.getPackingSessionMetaDataRaw() == null ? new ArrayList<>() : new ArrayList<>(packingShed.getPackingSessionMetaDataRaw());
	}
}
