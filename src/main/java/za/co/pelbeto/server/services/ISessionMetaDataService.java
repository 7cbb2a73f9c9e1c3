package za.co.pelbeto.server.services;

import java.util.List;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * The packing sessions listed on a pack shed (not generic: it is injected raw)
 */
public interface ISessionMetaDataService
{
	/**
	 * @return every session entry of the pack shed
	 */
	Uni<List<PackingSessionMetaDataDTO>> getPackingShedSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);

	/**
	 * @return the current (system) session entry of the pack shed, or a null item when there is none
	 */
	Uni<PackingSessionMetaDataDTO> getCurrentSessionMetaData(Mutiny.Session session, PackingShed<?> packingShed);
}
